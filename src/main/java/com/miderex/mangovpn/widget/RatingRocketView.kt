/*
 * Builds a rocket-style rating animation entirely in its initializer. It adds four MaskImageViews,
 * three dots and a shadow as children, then schedules every animation on delays counted from
 * construction. Each dot gets a random start point and a quadratic arc. At 916 ms a
 * RocketAnimationRunnable is posted with this view and a scale factor. At 1116 ms the dots become
 * opaque and rise. From 1283 ms one animator fades them out while another moves them along their
 * arcs. Top-inset queries go to a TopInsetProvider parent.
 */
package com.miderex.mangovpn.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import app.ui.ControlPoints
import app.ui.NoOpInsetsListener
import app.ui.RocketAnimationRunnable
import app.ui.TopInsetProvider
import com.free.vpn.mango.proxy.unblock.R
import common.ObjectFormatter
import kotlin.math.abs
import kotlin.random.Random

class RatingRocketView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), TopInsetProvider {

    /**
     * The arrow and three gradient layers are created by addMaskImageView and hidden before init
     * ends.
     */
    private val arrow: MaskImageView
    private val gradient1: MaskImageView
    private val gradient2: MaskImageView
    private val gradient3: MaskImageView
    /**
     * Dot fields match pathList order: index 0, 1 and any later index drive dot1, dot2 and dot3.
     */
    private val dot1: ImageView
    private val dot2: ImageView
    private val dot3: ImageView
    private val shadow: ImageView

    override fun getInsetTop(): Int {
        // Returns 0 when detached or when the parent is not a TopInsetProvider.
        val p = getParent() ?: return 0
        return if (p is TopInsetProvider) p.getInsetTop() else 0
    }

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this, NoOpInsetsListener)
        // Scale is toPx(422) divided by 750; a toPx result of 844 gives 1.125. It is used only by
        // RocketAnimationRunnable.
        val scale: Float = ObjectFormatter.instance.toPx(context, 422.0f) / 750
        // Sizes and offsets go through toPx before the Int cast; the rule values 12 and 14 are
        // passed straight to addRule.
        arrow = addMaskImageView(R.drawable.ic_rating_arrow, ObjectFormatter.instance.toPx(context, 64.0f).toInt(), ObjectFormatter.instance.toPx(context, 85.0f).toInt(), 0, ObjectFormatter.instance.toPx(context, 64.0f).toInt(), *intArrayOf(12, 14))
        gradient1 = addMaskImageView(R.drawable.ic_rating_gradient_1, ObjectFormatter.instance.toPx(context, 5.0f).toInt(), ObjectFormatter.instance.toPx(context, 44.0f).toInt(), 0, ObjectFormatter.instance.toPx(context, 44.0f).toInt(), *intArrayOf(12, 14))
        gradient2 = addMaskImageView(R.drawable.ic_rating_gradient_2, ObjectFormatter.instance.toPx(context, 3.0f).toInt(), ObjectFormatter.instance.toPx(context, 41.0f).toInt(), 0, ObjectFormatter.instance.toPx(context, 41.0f).toInt(), *intArrayOf(12, 14))
        // Fixed offsets of -30 px and +30 px place gradient2 and gradient3 on either side of
        // gradient1.
        gradient2.setTranslationX(-30.0f)
        gradient3 = addMaskImageView(R.drawable.ic_rating_gradient_3, ObjectFormatter.instance.toPx(context, 3.0f).toInt(), ObjectFormatter.instance.toPx(context, 21.0f).toInt(), 0, ObjectFormatter.instance.toPx(context, 21.0f).toInt(), *intArrayOf(12, 14))
        gradient3.setTranslationX(30.0f)
        // Holds one Path per dot, in dot order; both update listeners below read it by index.
        val pathList: ArrayList<Path> = ArrayList<Path>()
        val random: Random = Random.Default
        val dotsList: List<ImageView> = (0 until 3).map { index ->
            val dotSize: Float = ObjectFormatter.instance.toPx(context, 5.0f)
            val parity: Int = index % 2
            // Even indices (0 and 2) get direction -1; index 1 gets +1.
            val dotDirection: Int = if (parity == 0) -1 else 1
            val dot: ImageView = addImageView(R.drawable.ic_rating_dot, ImageView.ScaleType.CENTER_INSIDE, ObjectFormatter.instance.toPx(context, dotSize).toInt(), ObjectFormatter.instance.toPx(context, dotSize).toInt(), *intArrayOf(12, 14))
            // Example for index 1 with random draws 10 and 20: sx = (10+30)*1 = 40 and sy = -80 -
            // 20*2 = -120. Even indices use a 0..30 vertical spread instead of 0..60.
            var sx: Float = (random.nextDouble(30.0).toFloat() + 30.0f) * dotDirection.toFloat()
            var sy: Float = -80.0f - random.nextDouble(30.0).toFloat() * (if (parity == 0) 1 else 2).toFloat()
            // the last dot starts near the centre, higher up
            if (index == 2) {
                // Since index 2 has direction -1, its sx falls in (-10, 0].
                sx = random.nextDouble(10.0).toFloat() * dotDirection.toFloat()
                sy = -120.0f
            }
            val cp1: PointF = PointF(sx, sy)
            // The end point is 30 px higher than the start and shifted by endPointOffset. For
            // example, start (40, -120) gives (160, -150).
            val endPoint: PointF = PointF(endPointOffset(index, sx) + sx, sy - 30.0f)
            // The control point sits at the horizontal midpoint, 120..180 px above the start, so
            // every arc bows upward. With start (40, -120), end (160, -150) and a draw of 30, it
            // is (100, -270).
            val cp2: PointF = PointF((cp1.x + endPoint.x) / 2.0f, cp1.y - 120.0f - random.nextDouble(60.0).toFloat())
            pathList.add(buildArcPath(cp1, endPoint, cp2))
            // The dot is placed at its arc start but kept transparent until AlphaResetListener
            // fires.
            dot.setTranslationX(sx)
            dot.setTranslationY(sy)
            dot.setAlpha(0.0f)
            if (index == 0) {
                ControlPoints(cp1, endPoint, cp2)
            } else {
                null
            }
            return@map dot
        }
        dot1 = dotsList[0]
        dot2 = dotsList[1]
        dot3 = dotsList[2]
        val shadowView: ImageView
        shadowView = this.addImageView(R.drawable.ic_rating_shadow, ImageView.ScaleType.FIT_XY, ObjectFormatter.instance.toPx(context, 59.0f).toInt(), ObjectFormatter.instance.toPx(context, 13.0f).toInt(), 12, 14)
        shadow = shadowView
        val maskViews: Iterable<*> = listOf(arrow, gradient1, gradient2, gradient3)
        val maskIterator: Iterator<*> = maskViews.iterator()
        while (maskIterator.hasNext()) {
            val img: MaskImageView = maskIterator.next() as MaskImageView
            // The safe cast means a child whose params are not RelativeLayout.LayoutParams keeps
            // its margin.
            val lp: RelativeLayout.LayoutParams? = img.getLayoutParams() as? RelativeLayout.LayoutParams
            lp?.bottomMargin = ObjectFormatter.instance.toPx(context, 5.0f).toInt()
        }
        // These views start hidden, and nothing else in this initializer makes them visible.
        arrow.setVisibility(View.INVISIBLE)
        gradient1.setVisibility(View.INVISIBLE)
        gradient2.setVisibility(View.INVISIBLE)
        gradient3.setVisibility(View.INVISIBLE)
        shadow.setVisibility(View.INVISIBLE)
        // 916 ms is the base offset that every later startDelay here builds on.
        arrow.postDelayed(RocketAnimationRunnable(this, scale), 916.0f.toLong())
        val dotIterator: Iterator<*> = listOf(dot1, dot2, dot3).iterator()
        while (dotIterator.hasNext()) {
            val dx: ImageView = dotIterator.next() as ImageView
            // Keyframes are read from the arc start height before the reset below: ty -120 gives
            // 0, -30, -60, -90, -120, so the dot rises from 0 to its start height.
            val transValsFloat: FloatArray = (0 until 5).toList().map { -abs(dx.getTranslationY()) * it / 4.0f }.toFloatArray()
            // The reset must come after the keyframes, because they read the current translationY.
            dx.setTranslationY(0.0f)
            val translateAnimator: ObjectAnimator = ObjectAnimator.ofFloat(dx, "translationY", *transValsFloat.copyOf())
            translateAnimator.interpolator = AccelerateInterpolator()
            // Starts at 1116 ms and lasts 167 ms, so it ends exactly at 1283 ms, when the fade and
            // arc animators begin.
            translateAnimator.startDelay = (916.0f + 200.0f).toLong()
            translateAnimator.addListener(AlphaResetListener(dx, 916.0f.toLong()))
            translateAnimator.setDuration(167.0f.toLong()).start()
        }
        // Alpha holds 1.0 for the first three of seven keyframe intervals and then falls to 0 over
        // the rest of 416 ms.
        val weightAnim: ValueAnimator = ObjectAnimator.ofFloat(*floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.8f, 0.6f, 0.4f, 0.0f)).setDuration(416.0f.toLong())
        weightAnim.startDelay = (916.0f + 167.0f + 200.0f).toLong()
        weightAnim.addUpdateListener { valueAnimator ->
            val alpha: Float = valueAnimator.animatedValue as? Float ?: 1.0f
            pathList.forEachIndexed { index, _ ->
                (if (index == 0) dot1 else if (index == 1) dot2 else dot3).setAlpha(alpha)
            }
        }
        weightAnim.start()
        // Progress runs from 0 to 1 in equal keyframe steps, using the same delay and duration as
        // the fade.
        val sequenceAnimator: ValueAnimator = ObjectAnimator.ofFloat(*floatArrayOf(0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f)).setDuration(416.0f.toLong())
        sequenceAnimator.interpolator = DecelerateInterpolator()
        sequenceAnimator.startDelay = (916.0f + 167.0f + 200.0f).toLong()
        sequenceAnimator.addUpdateListener { valueAnimator ->
            // progress snapped to 24 steps along each dot's arc
            val progress: Float = ((valueAnimator.animatedValue as? Float ?: 1.0f) * 24).toInt() * (1.0f / 24)
            // One pos buffer is reused for the three dots in each update.
            val pos: FloatArray = FloatArray(2)
            pathList.forEachIndexed { index, path ->
                val dot: ImageView = if (index == 0) dot1 else if (index == 1) dot2 else dot3
                val measure: PathMeasure = PathMeasure(path, false)
                // Writes the point at progress times the arc length into pos; the tangent is not
                // requested.
                measure.getPosTan(measure.length * progress, pos, null)
                // Path coordinates were built as translation offsets, so pos maps directly onto
                // translationX and translationY; at progress 1 each dot reaches its end point.
                dot.setTranslationX(pos[0])
                dot.setTranslationY(pos[1])
            }
        }
        sequenceAnimator.start()
    }

    /**
     * Index 2 gets 0. Otherwise the offset is +120 when sx is positive and -100 when it is zero or
     * negative.
     */
    private fun endPointOffset(index: Int, sx: Float): Float =
        (if (index == 2) 0 else if (sx > 0) 120 else -100).toFloat()

    /**
     * Builds one quadratic Bézier from start to end that bends toward control; the curve passes
     * near control, not through it.
     */
    fun buildArcPath(start: PointF, end: PointF, control: PointF): Path {
        val path: Path = Path()
        path.moveTo(start.x, start.y)
        path.quadTo(control.x, control.y, end.x, end.y)
        return path
    }

    /**
     * Creates an ImageView of the given pixel size and applies each rule with addRule in order.
     * After adding it to this layout, it sets the image only when resId is not null.
     */
    fun addImageView(resId: Int?, scaleType: ImageView.ScaleType?, width: Int, height: Int, vararg rules: Int): ImageView {
        val view: ImageView = ImageView(this.getContext())
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(width, height)
        var ruleIndex: Int = 0
        val ruleCount: Int = rules.size

        while (true) {
            if (ruleIndex >= ruleCount) {
                // When there are no rules left, the view is configured, added and returned; an
                // empty rules array gets here on the first pass.
                view.scaleType = scaleType
                this.addView(view, params)
                if (resId != null) {
                    view.setImageResource(resId)
                }

                return view
            }

            val rule: Int = rules[ruleIndex]
            params.addRule(rule)
            ++ruleIndex
        }
    }

    fun addMaskImageView(resId: Int, width: Int, height: Int, offsetX: Int, offsetY: Int, vararg rules: Int): MaskImageView {
        // Like addImageView, except that MaskImageView receives the resource, size and offsets in
        // its constructor and no scale type is set.
        val view: MaskImageView = MaskImageView(resId, width, height, offsetX, offsetY, this.getContext())
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(width, height)
        var ruleIndex: Int = 0
        val ruleCount: Int = rules.size

        while (ruleIndex < ruleCount) {
            val rule: Int = rules[ruleIndex]
            params.addRule(rule)
            ++ruleIndex
        }

        this.addView(view, params)
        return view
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Insets are requested again after each measure and dispatched to the listener set in
        // init.
        ViewCompat.requestApplyInsets(this)
    }

}
