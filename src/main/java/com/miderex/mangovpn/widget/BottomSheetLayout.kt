/*
 * Hosts exactly one child as a bottom card that shows only its top peekHeight pixels at rest and
 * can be dragged or flung up to reveal the rest, over a curved shape it paints itself.
 * dispatchTouchEvent runs a four-state machine that, per gesture, either passes events to the
 * child or moves the child's translationY directly. On release, settle picks collapsed or expanded
 * from velocity and position and runs the one shared settlingAnim, whose end callback commits the
 * state and notifies OpenStateListener. Slide offsets go out through SlideListener, and
 * updateSlideOffset feeds them back to updatePath, which reshapes what onDraw fills.
 */
package com.miderex.mangovpn.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import util.ObjectFormatter

/**
 * A ViewGroup top draw a curved, anchored card.
 */
class BottomSheetLayout : ViewGroup {

    /**
     * Receives the child's lift as a fraction of the layout height minus peekHeight: 0 when
     * collapsed, rising as the child moves up. It is called on each drag step and on each settle
     * animation frame.
     */
    interface SlideListener {
        fun onSlideOffset(slideOffset: Float)
    }

    /**
     * onOpenStateChanged fires whenever the state is set to expanded or collapsed, even if it
     * already was; onCollapsed fires only on a move from settling to collapsed.
     */
    interface OpenStateListener {
        fun onOpenStateChanged(open: Boolean)

        fun onCollapsed()
    }

    /**
     * Consulted only on ACTION_DOWN inside the collapsed strip while collapsed; returning false
     * makes the layout reject the whole gesture.
     */
    interface DragGate {
        fun isTouchAllowed(): Boolean
    }

    /**
     * Resting translationY of the layout itself, set by setOriginalTranslationY; updateSlideOffset
     * eases translationY from this value to 0.
     */
    private var originalTranslationY: Float = 0f
    private var slideListener: SlideListener? = null
    /**
     * Height of the child visible above the bottom edge at translationY 0: the collapsed strip
     * plus the launcher_top_hide_height band above it.
     */
    private var peekHeight = 0f
    private var collapsedHeight = 0f
    private var touchSlop = 0
    private var maxFlingVelocity = 0
    private var minFlingVelocity = 0
    /**
     * Holds one of the STATE_* constants; only setStateInternal writes it.
     */
    private var state: Int = STATE_COLLAPSED

    private var childView: View? = null

    private lateinit var settlingAnim: ValueAnimator
    /**
     * Time of the last ACTION_DOWN; while collapsed, short moves and an UP within 70 ms of it are
     * forwarded to the child as a tap.
     */
    private var downTime = System.currentTimeMillis()
    // slide offset at which the curved shape is fully morphed
    private var slideThreshold = 0.3f


    private lateinit var path: Path
    private lateinit var paint: Paint

    private lateinit var startPoint: PointF
    private lateinit var topCenterPoint: PointF
    private lateinit var endPoint: PointF
    /**
     * Where the gesture began; it gives the total distance and the net dy that settle receives.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    /**
     * Position of the previous event, so each move yields an incremental dy for applyDragOffset.
     */
    private var lastX: Float = 0f
    private var lastY: Float = 0f

    /**
     * Screen width from ObjectFormatter rather than the view width; it sets the x of the path's
     * anchor points.
     */
    private var width: Float = 0f
    private var velocityTracker: VelocityTracker? = null
    /**
     * Layout height, refreshed in onSizeChanged; the path's bottom edge and anchor points hang off
     * it.
     */
    var activityHeight = 0f
    /**
     * How far the path's sides are pushed outward as the shape morphs; updatePath scales it by the
     * morph fraction.
     */
    private var controlOffset: Float = 0f
    private var isLtr: Boolean = true

    private var actionListener: DragGate? = null

    private var openListener: OpenStateListener? = null

    /**
     * With tension 0 the overshoot formula reduces to (t-1)^3 + 1, an ease-out that stops at the
     * target without overshooting.
     */
    private var interpolator = OvershootInterpolator(0f)

    /**
     * Attached during cancelSettling so that the end notification cancel() produces changes
     * nothing.
     */
    private var animationEndCallback: (Animator) -> Unit = NoOpAnimatorCallback

    /**
     * Reused across settles; createSettleAnimator updates their fields instead of allocating new
     * ones.
     */
    private var settleUpdater: SettleAnimationUpdater? = null
    private var settleEndCallback: SettleEndCallback? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init(context)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return MarginLayoutParams(p)
    }

    /**
     * Each addView overload adds first and then checks, so adding a second child makes the call
     * throw IllegalStateException.
     */
    override fun addView(child: View) {
        super.addView(child)
        checkSingleChild()
    }

    override fun addView(child: View, index: Int, params: LayoutParams) {
        super.addView(child, index, params)
        checkSingleChild()
    }

    override fun addView(child: View, index: Int) {
        super.addView(child, index)
        checkSingleChild()
    }

    override fun addView(child: View, width: Int, height: Int) {
        super.addView(child, width, height)
        checkSingleChild()
    }

    override fun addView(child: View, params: LayoutParams) {
        super.addView(child, params)
        checkSingleChild()
    }

    private fun init(context: Context) {
        path = Path()
        width = ObjectFormatter.getScreenWidth(context).toFloat()
        ObjectFormatter.getScreenHeight(context)
        val dimen = context.resources.getDimension(R.dimen.item_5_apps_icon_size)

        val padding = (width - dimen * 5) / (4 + 2)
        val density = resources.displayMetrics.density

        // peekHeight exceeds collapsedHeight by launcher_top_hide_height; while collapsed, touches
        // in that band are rejected.
        peekHeight = resources.getDimension(R.dimen.launcher_top_hide_height) + resources.getDimension(R.dimen.home_launcher_layout_collapsed_height)
        collapsedHeight = resources.getDimension(R.dimen.home_launcher_layout_collapsed_height)

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        // Ten times the platform minimum, so only a firm flick counts as a fling in settle.
        minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 10
        // No target object: only the animator's 0..1 progress is read, by SettleAnimationUpdater.
        settlingAnim = ObjectAnimator.ofFloat(0f, 1f)

        // activityHeight is still 0 here; onSizeChanged rebuilds these points once the height is
        // known.
        startPoint = PointF(0f, activityHeight - collapsedHeight / 2)
        topCenterPoint = PointF(width / 2f, collapsedHeight)
        endPoint = PointF(width, activityHeight - collapsedHeight / 2)
        val bottomCenterPoint = PointF(width / 2, activityHeight)

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.home_bg_color)
        }

        updatePath(0f)

        // A non-null background, even a transparent one, makes a ViewGroup draw itself, so onDraw
        // runs and paints the path.
        setBackgroundColor(Color.TRANSPARENT)
        val config = context.resources.configuration
        // Chooses which side of a SideBar claims touches in canScrollInDirection.
        isLtr = config.layoutDirection != View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Throws unless there is exactly one child; it runs after each add and on each measure.
     */
    private fun checkSingleChild() {
        if (childCount > 1 || childCount <= 0) {
            throw IllegalStateException("BottomSheetLayout can have and only have one child!")
        }
    }

    /**
     * Places the child's top peekHeight above the bottom edge b, so at translationY 0 only that
     * band shows; dragging then moves it up through translationY, not by relayout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val params = childView!!.layoutParams as MarginLayoutParams
        childView!!.layout(
            params.leftMargin, b - peekHeight.toInt() + params.topMargin,
            childView!!.measuredWidth - params.rightMargin, b - peekHeight.toInt() +
                    params.topMargin + childView!!.measuredHeight
        )
    }

    /**
     * Takes the full size offered and measures the single child inside its margins. It also caches
     * childView, which onLayout and the touch code dereference with !!, so both rely on a measure
     * pass having run.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(
                heightMeasureSpec
            )
        )
        checkSingleChild()

        childView = getChildAt(0)
        val params = childView!!.layoutParams as MarginLayoutParams

        val childWidthSpec = getChildMeasureSpec(
            widthMeasureSpec, params.leftMargin + params.rightMargin, params.width
        )
        val childHeightSpec = getChildMeasureSpec(
            heightMeasureSpec, params.topMargin + params.bottomMargin, params.height
        )
        childView!!.measure(childWidthSpec, childHeightSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        HeightHolder(h)
        // Anchors depend on the height, so they are rebuilt only when it changes: height 2000 with
        // collapsedHeight 160 puts the top center at y 1840 and the side points at y 1920.
        if (activityHeight != h.toFloat()) {
            activityHeight = h.toFloat()
            topCenterPoint = PointF(width / 2f, activityHeight - collapsedHeight)
            startPoint = PointF(controlOffset, activityHeight - collapsedHeight / 2)
            endPoint = PointF(width - controlOffset, activityHeight - collapsedHeight / 2)
            val bottomCenterPoint = PointF(width / 2f, activityHeight)
            updatePath(0f)
            postInvalidate()
        }
    }

    /**
     * Routes each gesture: the child gets the events while the user taps or scrolls content that
     * can still scroll; otherwise the layout consumes them and moves the child. Events not
     * consumed go to super at the end.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var consume = false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()

                if (velocityTracker != null) {
                    velocityTracker?.clear()
                }
                // One tracker per gesture; ACTION_UP recycles it.
                velocityTracker = velocityTracker ?: VelocityTracker.obtain()
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                lastY = ev.y
                when (state) {
                    STATE_COLLAPSED -> {
                        // Example with child height 1000, collapsedHeight 160 and peekHeight 300:
                        // downY 900 is in the strip and may become a drag, so the child also sees
                        // the DOWN; downY 750 falls in the 700..840 band and the gesture is
                        // rejected; downY 500 goes to super at the end.
                        if (downY > (childView!!.height - collapsedHeight)) {
                            if (actionListener?.isTouchAllowed() == false) {
                                return false
                            }
                            super.dispatchTouchEvent(ev)
                            consume = true
                        } else if (downY > (childView!!.height - peekHeight)) {
                            return false
                        }
                    }
                    STATE_EXPANDED -> {
                        super.dispatchTouchEvent(ev)
                        consume = true
                    }
                    // A touch during a settle stops the animation, because setStateInternal
                    // cancels it, and the finger carries on from wherever the child is.
                    STATE_SETTLING -> {
                        setStateInternal(STATE_DRAGGING)
                        consume = true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Units of 1000 give pixels per second, the unit that settle compares with
                // minFlingVelocity.
                velocityTracker?.let {
                    it.addMovement(ev)
                    it.computeCurrentVelocity(1000)
                }
                val distance: Float =
                    sqrt(((downX - ev.x) * (downX - ev.x) + (downY - ev.y) * (downY - ev.y)).toDouble()).toFloat()
                val dx = ev.x - lastX
                val dy = ev.y - lastY
                when (state) {
                    STATE_COLLAPSED -> {
                        // Once vertical travel from the collapsed strip passes touchSlop, the
                        // child gets a CANCEL copy so it drops its press, and the layout takes
                        // over as a drag.
                        if (downY > (childView!!.height - collapsedHeight) &&
                            Math.abs(downY - ev.y) > touchSlop
                        ) {
                            val firstActionEvent = MotionEvent.obtain(ev)
                            firstActionEvent.action = MotionEvent.ACTION_CANCEL
                            super.dispatchTouchEvent(firstActionEvent)
                            setStateInternal(STATE_DRAGGING)
                            consume = true
                        }
                        if (distance <= touchSlop) { // 这里有坑，相当于他单机的逻辑也处理移动事件了
                            if (System.currentTimeMillis() - downTime < 70) {
                                super.dispatchTouchEvent(ev)
                            }
                        }
                    }
                    STATE_DRAGGING -> {
                        // dy is the step since the previous event, so the child follows the
                        // finger.
                        applyDragOffset(dy)
                        consume = true
                    }
                    STATE_EXPANDED -> {
                        super.dispatchTouchEvent(ev)
                        // Only a mainly vertical move past touchSlop can start a drag from the
                        // expanded state.
                        if (abs(downY - ev.y) > touchSlop && abs(downY - ev.y) > abs(downX - ev.x)) {
                            // A finger moving down (dy > 0) asks for direction 1: a list that
                            // fully shows item 0 then returns false and the sheet starts
                            // collapsing. Moving up asks for direction -1, the list returns true
                            // and keeps scrolling.
                            val canScroll = canScrollInDirection(
                                this, if (dy > 0) 1 else -1, ev.x, ev.y
                            )
                            if (!canScroll) {
                                // As when collapsed, the child gets a CANCEL before the drag is
                                // taken over.
                                val cancelEvent = MotionEvent.obtain(ev)
                                cancelEvent.action = MotionEvent.ACTION_CANCEL
                                super.dispatchTouchEvent(cancelEvent)
                                setStateInternal(STATE_DRAGGING)
                            }
                        }
                        consume = true
                    }
                    // Moves are swallowed while animating; only a new DOWN turns settling into
                    // dragging.
                    STATE_SETTLING -> {
                        consume = true
                    }
                }
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                velocityTracker?.computeCurrentVelocity(1000)
                lastX = ev.x
                lastY = ev.y
                // Net movement since DOWN, unlike the per-move dy above; settle uses its sign to
                // break ties.
                val dx = ev.x - downX
                val dy = ev.y - downY
                val distance: Float =
                    sqrt(((downX - ev.x) * (downX - ev.x) + (downY - ev.y) * (downY - ev.y)).toDouble()).toFloat()
                when (state) {
                    STATE_COLLAPSED -> {
                        // A tap, within touchSlop and under 70 ms, lets the child receive the UP
                        // so its click completes.
                        if (distance <= touchSlop) {
                            if (System.currentTimeMillis() - downTime < 70) {
                                super.dispatchTouchEvent(ev)
                            }
                        }
                    }
                    STATE_DRAGGING -> {
                        setStateInternal(STATE_SETTLING)
                        // Velocity is positive for a downward fling; a missing tracker counts as
                        // 0.
                        settle(velocityTracker?.yVelocity ?: 0f, dy)
                        consume = true
                    }
                    STATE_SETTLING -> {
                        setStateInternal(STATE_SETTLING)
                        settle(velocityTracker?.yVelocity ?: 0f, dy)
                        consume = true
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker?.recycle()
                }
                velocityTracker = null
            }
        }

        return if (consume) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * Moves the child by dy, clamped so translationY stays between peekHeight minus the child
     * height (fully up) and 0 (collapsed). With height 1000, peek 300, translationY -690 and dy
     * -30, the bound gives max(-30, -10) = -10 and ends at -700; at -5 with dy 20 the sum is
     * positive, so dy becomes 5 and it stops at 0.
     */
    private fun applyDragOffset(dy: Float) {
        var _dy = dy
        childView!!.let {
            _dy = max(_dy, (peekHeight - it.height) - it.translationY)
            if (_dy + it.translationY > 0) {
                _dy = -it.translationY
            }
            it.translationY += _dy
            slideListener?.onSlideOffset(abs(it.translationY / (height - peekHeight)))
        }
    }

    /**
     * Redraws the card for the offset and eases the layout's own translationY from
     * originalTranslationY to 0 over the first slideThreshold of the slide: originalTranslationY
     * 60 at offset 0.15 gives p = 0.5 and translationY 30, and from 0.3 on it is 0.
     */
    fun updateSlideOffset(slideOffset: Float) {
        updatePath(slideOffset)
        val p = if (slideOffset <= slideThreshold) slideOffset / slideThreshold else 1.0f
        val offsetY = originalTranslationY * (1 - p)
        if (offsetY != translationY) {
            translationY = offsetY
        }
        invalidate()
    }

    // settles to collapsed or expanded depending on fling velocity and how far the child was dragged
    private fun settle(velocityY: Float, dy: Float) {
        // Upward velocity is negative and translationY runs from 0 to -range. With range 800 and
        // minFlingVelocity 1000, a child at -300 (0.375 open) with dy -50 and velocity -500 fails
        // the fling test, so it still collapses.
        val currentY = childView!!.translationY
        val range = childView!!.height - peekHeight
        childView!!.height
        if (velocityY > minFlingVelocity ||
            (abs(currentY) / range < 0.5f && (dy >= 0 || -velocityY < minFlingVelocity))
        ) {
            // Both directions animate for 300 ms; the end callback then sets the target state.
            createSettleAnimator((300 * 1.0f).toLong(), currentY, 0f, STATE_COLLAPSED).start()
        } else if (-velocityY > minFlingVelocity ||
            (abs(currentY) / range >= 0.5f && (dy <= 0 || velocityY < minFlingVelocity))
        ) {
            createSettleAnimator((300 * 1.0f).toLong(), currentY, -range, STATE_EXPANDED).start()
        }
    }

    /**
     * oldState defaults to the current state. Leaving settling for dragging cancels the running
     * animation first, so its end callback cannot overwrite the new state.
     */
    fun setStateInternal(newState: Int, oldState: Int = state) {
        if (newState == STATE_DRAGGING && oldState == STATE_SETTLING) {
            cancelSettling()
        }
        if (oldState == STATE_SETTLING && newState == STATE_COLLAPSED) {
            openListener?.onCollapsed()
        }
        state = newState
        if (newState == STATE_EXPANDED) {
            openListener?.onOpenStateChanged(true)
        } else if (newState == STATE_COLLAPSED) {
            openListener?.onOpenStateChanged(false)
        }
    }

    fun isCollapsed(): Boolean {
        return state == STATE_COLLAPSED
    }

    fun isExpanded(): Boolean {
        return state == STATE_EXPANDED
    }

    /**
     * A maximum upward fling meets the expand branch of settle at any position, given that
     * maxFlingVelocity exceeds minFlingVelocity.
     */
    fun expand() {
        settle(-maxFlingVelocity.toFloat(), -1f)
    }

    /**
     * A maximum downward fling meets the collapse branch of settle at any position, given that
     * maxFlingVelocity exceeds minFlingVelocity.
     */
    fun collapse() {
        settle(maxFlingVelocity.toFloat(), 1f)
    }

    /**
     * Reuses the single settlingAnim: drops earlier listeners and stops it, then attaches the
     * shared updater and end callback retargeted to from, to and targetState. The caller must
     * start the returned animator.
     */
    private fun createSettleAnimator(duration: Long, from: Float, to: Float, targetState: Int): ValueAnimator {
        cancelSettling()
        val anim = settlingAnim
        anim.removeAllListeners()
        anim.cancel()
        anim.duration = duration
        anim.interpolator = interpolator
        if (settleUpdater == null) {
            settleUpdater = SettleAnimationUpdater(from, to)
        } else {
            settleUpdater?.update(from, to)
        }
        anim.addUpdateListener(settleUpdater)
        if (settleEndCallback == null) {
            settleEndCallback = SettleEndCallback(targetState)
        } else {
            settleEndCallback?.updateTargetState(targetState)
        }
        // Each settle wraps the same callback in a new forwarder; earlier ones were removed above.
        anim.addListener(AnimationEndForwarder(settleEndCallback!!))
        return anim
    }

    /**
     * The earlier settle's listeners are removed and the no-op forwarder attached just before
     * cancel() because cancelling an animator also fires its end callbacks.
     */
    private fun cancelSettling() {
        settlingAnim.removeAllListeners()
        settlingAnim.addListener(SettleEndForwarder(animationEndCallback))
        settlingAnim.cancel()
        // Leaves no listener behind, so nothing fires until new ones are attached.
        settlingAnim.removeAllListeners()
    }

    /**
     * Decides whether a touch at touchX, touchY should stay with the content rather than drag the
     * sheet. Children are visited from the last (drawn on top) to the first, and the first true
     * wins.
     */
    private fun canScrollInDirection(
        v: View,
        direction: Int,
        touchX: Float,
        touchY: Float
    ): Boolean {
        ChildHolder(v)
        if (v is ViewGroup) {
            for (i in v.childCount - 1 downTo 0) {
                val c = v.getChildAt(i)
                if (canScrollInDirection(
                        c, direction, touchX, touchY
                    )
                ) {
                    return true
                }
            }
        }

        // A list that fully shows its first item cannot take a downward pull, so the sheet may
        // collapse; any other RecyclerView claims the gesture.
        return if (v is RecyclerView && v.layoutManager != null &&
            (v.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ==
            0 && direction > 0
        ) {
            false
        } else if (v is RecyclerView) {
            RecyclerHolder(v)
            true
        } else if (v is SideBar) {
            when {
                isLtr -> touchX >= v.left
                else -> touchX <= v.right
            }
        } else if (v is RecyclerView || v is SideBar) {
            v.canScrollVertically(direction)
        } else {
            false
        }
    }

    /**
     * Rebuilds the closed card outline. p runs 0 to 1 over the first slideThreshold of the slide:
     * at 0 the top corners are quadratic curves spanning yOffset, at 1 they become square corners
     * pushed out by controlOffset. The top edge rises by slideOffset × (peekHeight -
     * collapsedHeight), so 300 and 160 at offset 0.5 lift it 70 px.
     */
    private fun updatePath(slideOffset: Float) {
        val p = if (slideOffset <= slideThreshold) slideOffset / slideThreshold else 1.0f

        val yOffset = ObjectFormatter.convertDpToPixel(context, 22.67f)
        // With no child yet, the anchors keep their previous y values.
        childView?.let {
            val y = activityHeight - collapsedHeight + it.translationY
            startPoint.set(startPoint.x, y + yOffset)
            endPoint.set(endPoint.x, y + yOffset)
            topCenterPoint.set(topCenterPoint.x, y - slideOffset * (peekHeight - collapsedHeight))
        }
        path.reset()
        path.moveTo(startPoint.x - controlOffset * p, startPoint.y - yOffset * p)
        path.quadTo(
            startPoint.x - controlOffset * p, topCenterPoint.y,
            startPoint.x - controlOffset * p + (1 - p) * yOffset, topCenterPoint.y
        )
        path.lineTo(endPoint.x + controlOffset * p - (1 - p) * yOffset, topCenterPoint.y)
        path.quadTo(
            endPoint.x + controlOffset * p, topCenterPoint.y,
            endPoint.x + controlOffset * p, endPoint.y - yOffset * p
        )
        // The sides run down to activityHeight, where the bottom edge stays straight.
        path.lineTo(endPoint.x + controlOffset * p, activityHeight)
        path.quadTo(
            endPoint.x + controlOffset * p, activityHeight,
            endPoint.x + controlOffset * p - (1 - p) * yOffset, activityHeight
        )
        path.lineTo(startPoint.x - controlOffset * p + (1 - p) * yOffset, activityHeight)
        path.quadTo(
            startPoint.x - controlOffset * p, activityHeight,
            startPoint.x - controlOffset * p, activityHeight
        )
        path.close()
    }

    /**
     * Clips to the path before filling it with home_bg_color.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            it.clipPath(path)
            it.drawPath(path, paint)
        }
    }

    fun setListener(listener: SlideListener) {
        slideListener = listener
    }

    fun setActionListener(listener: DragGate) {
        actionListener = listener
    }

    fun setOpenListener(openListener: OpenStateListener) {
        this.openListener = openListener
    }

    /**
     * Applies the rest position now and records it as the value updateSlideOffset eases away from.
     */
    fun setOriginalTranslationY(value: Float) {
        translationY = value
        originalTranslationY = value
    }

    /**
     * Moves the child's translationY linearly from from to to by the animator's fraction and
     * reports the same slide offset as a drag does: from -300 to 0 at fraction 0.5 gives -150.
     */
    inner class SettleAnimationUpdater(private var from: Float, private var to: Float) :
        ValueAnimator.AnimatorUpdateListener {

        fun update(from: Float, to: Float) {
            this.from = from
            this.to = to
        }

        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val fraction = animation?.animatedFraction ?: 0f
            childView!!.translationY = from + (to - from) * fraction
            slideListener?.onSlideOffset(abs(childView!!.translationY / (height - peekHeight)))
        }
    }

    /**
     * Commits targetState when the animator ends; each settle reuses and retargets one instance.
     */
    inner class SettleEndCallback(private var targetState: Int) : (Animator) -> Unit {

        override fun invoke(animator: Animator) {
            setStateInternal(targetState)
        }

        fun updateTargetState(targetState: Int) {
            this.targetState = targetState
        }
    }

    companion object {
        private val TAG = BottomSheetLayout::class.java.simpleName

        /**
         * COLLAPSED is the initial value of state.
         */
        private const val STATE_COLLAPSED = 0
        private const val STATE_DRAGGING = 1
        private const val STATE_EXPANDED = 2
        private const val STATE_SETTLING = 3
    }
}
