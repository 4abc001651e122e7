/*
 * Draws a stroked two-segment line from the left inset point, through a movable middle point, to
 * the right inset point. onSizeChanged must run before onDraw or setCenterPointY, since it creates
 * the points.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

class GradientArrow @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  private var paint = Paint().apply {
    color = Color.parseColor("#4D5733")
    isAntiAlias = true
    strokeCap = Paint.Cap.ROUND
    style = Paint.Style.STROKE
    strokeWidth = 5f
  }

  private val path = Path()
  private lateinit var endPoint: PointF
  private lateinit var startPoint: PointF
  private lateinit var centerPoint: PointF

  private var endX = 0f
  private var viewHeight = 0f
  private val inset = 10f

  val number = 1f / 2


  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    path.rewind()
    path.moveTo(startPoint.x, startPoint.y)
    path.lineTo(centerPoint.x, centerPoint.y)
    path.lineTo(endPoint.x, endPoint.y)
    canvas.drawPath(path, paint)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    endX = w - inset
    viewHeight = h.toFloat()
    startPoint = PointF(inset, (h / 2).toFloat())
    endPoint = PointF(endX, (h / 2).toFloat())
    centerPoint = PointF((w / 2).toFloat(), (h / 2).toFloat())
  }

  /**
   * An input of 0 keeps the middle point on the centre line, and 1 moves it halfway toward the
   * bottom inset: height 100 gives 50 + 40 × 0.5 = 70. Negative input raises it.
   */
  fun setCenterPointY(numInZeroTo1: Float) {
    val normalizedRange = 1f / 2
    centerPoint.y = viewHeight / 2 + (viewHeight / 2 - inset) * (numInZeroTo1 * normalizedRange)
    invalidate()
  }

}
