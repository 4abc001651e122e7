/*
 * Wraps one ImageView inside a FrameLayout and moves it by setting its translation, not through
 * layout. setupImage creates the image and records its starting offset. The two mask setters then
 * move the image relative to that start, and only after setup has run. When a move would take the
 * image past the left or top edge, the setter pins the image at 0 and shifts the whole layout
 * instead.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.Keep

class MaskImageView : FrameLayout {
    private var imageView: ImageView? = null
    /**
     * The offset given to setupImage. Each mask setter adds its argument to this value, not to the
     * current position.
     */
    private var initialX = 0f
    private var initialY = 0f
    private var maskX = 0f
    private var maskY = 0f
    private var ready = false // 标记是否准备就绪
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        resId: Int,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        context: Context
    ) : this(context) {
        // The image can be placed only after super() has run, because setupImage needs the context
        // and addView.
        setupImage(resId, width, height, x, y)
    }

    /**
     * Each call adds one more ImageView and keeps a reference only to the newest one, so older
     * ones stay in the layout but the setters no longer move them.
     */
    fun setupImage(resId: Int, width: Int, height: Int, x: Int, y: Int) {
        // 标记为准备就绪
        ready = true

        imageView = ImageView(context)
        val layoutParams = LayoutParams(width, height)
        imageView?.setImageResource(resId)
        addView(imageView, layoutParams)
        imageView?.scaleType = ImageView.ScaleType.FIT_XY

        // 设置图片的初始位置
        maskX = x.toFloat()
        maskY = y.toFloat()

        initialX = maskX
        initialY = maskY

        // 使用绝对位置
        imageView?.translationX = initialX
        imageView?.translationY = initialY
    }

    @Keep
    fun setMaskTranslationX(translationX: Float) {
        if (!ready) return // 如果未准备好，直接退出

        // For example, with initialX 20: an argument of 30 puts the image at 50, while -30 gives
        // -10, so the image sits at 0 and the layout moves by -10. maskX keeps its last
        // non-negative value.
        val newX = initialX + translationX

        if (newX >= 0) {
            imageView?.translationX = newX // 按照拖动位置更新
            maskX = newX // 更新 maskX
        } else {
            imageView?.translationX = 0f // 防止滑块移出边界
            super.setTranslationX(newX)
        }
    }

    @Keep
    fun setMaskTranslationY(translationY: Float) {
        if (!ready) return // 如果未准备好，直接退出

        val newY = initialY + translationY

        if (newY >= 0) {
            imageView?.translationY = newY // 按照拖动位置更新
            maskY = newY // 更新 maskY
        } else {
            imageView?.translationY = 0f // 防止滑块移出边界
            super.setTranslationY(newY)
        }
    }

    /**
     * This override only forwards to super, so it behaves like the base setter.
     */
    override fun setTranslationX(translationX: Float) {
        super.setTranslationX(translationX)
    }

    @Keep
    override fun setTranslationY(translationY: Float) {
        super.setTranslationY(translationY)
    }
}
