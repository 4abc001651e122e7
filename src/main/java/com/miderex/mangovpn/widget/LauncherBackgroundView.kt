/*
 * A View whose onDraw draws its path with its paint and skips a null canvas; both must be assigned
 * before the first draw.
 */
package com.miderex.mangovpn.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class LauncherBackgroundView protected constructor() : View(null) {
  private lateinit var paint: Paint
  private lateinit var path: Path

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    if (canvas != null) {
      canvas.drawPath(path, paint)
    }
  }

}
