package app.ui

import android.graphics.PointF

/** Start, end and control point of one dot's arc in RatingRocketView. */
data class ControlPoints(val start: PointF, val end: PointF, val control: PointF)
