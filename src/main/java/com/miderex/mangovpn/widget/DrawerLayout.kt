/*
 * Keeps a single child just outside one side of its bounds and slides it in as a drawer by
 * changing the child's translationX. dispatchTouchEvent runs a state machine over the STATE_
 * constants. A press in the edge strip becomes a drag, and dragBy moves the child one step per
 * move. On release, settleDrawer chooses open or closed from fling speed and position, then plays
 * the one shared ValueAnimator. The animator's update listener writes translationX, and its end
 * listener stores the target state through onStateChanged.
 */
package com.miderex.mangovpn.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class DrawerLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
  /**
   * Minimum fling speed in pixels per second; settleDrawer compares the tracker's xVelocity,
   * computed per 1000 ms, against it.
   */
  private var settleThreshold = ViewConfiguration.get(context).scaledMinimumFlingVelocity
  /**
   * Time of the last ACTION_DOWN; a release less than 200 ms later, with movement within
   * touchSlop, counts as a tap.
   */
  private var touchDownTime: Long = 0
  private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  // The fastest fling, so settleOpen and settleClosed always pass settleThreshold.
  private var slideDistance = ViewConfiguration.get(context).scaledMaximumFlingVelocity
  /**
   * One of the STATE_ constants; written only through onStateChanged, from touch handling or from
   * the end of a settle animation.
   */
  private var state = 0
  private var peekWidth = 0
  /**
   * Where the gesture began; dragDistanceX/Y and the tap test measure from here.
   */
  private var downX = 0f
  private var downY = 0f
  /**
   * Position of the previous event, so each move yields a per-event step that dragBy applies.
   */
  private var lastX = 0f
  private var lastY = 0f
  // 20 dp, as the platform's drawers take edge presses.
  private var edgeThreshold = (20 * context.resources.displayMetrics.density).toInt()
  private var interpolator: DecelerateInterpolator? = null
  /**
   * One animator reused for every settle; createSettleAnimator reconfigures it each time.
   */
  private val animator = ValueAnimator.ofFloat(0f, 1f)
  private var isRightAligned = false
  /**
   * Listener instances reused across settles, re-pointed by update and setState.
   */
  private var translationListener: TranslationUpdater? = null
  private var stateListener: StateChangeListener? = null
  private var velocityTracker: VelocityTracker? = null
  /**
   * The only child; it is assigned in onMeasure, so touch handling, settling and onLayout all need
   * a measure pass first.
   */
  private lateinit var startView: View

  private fun onStateChanged(state: Int) {
    this.state = state
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    var consumed: Boolean
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchDownTime = System.currentTimeMillis()
        val velocityTracker = velocityTracker
        if (velocityTracker == null) {
          this.velocityTracker = VelocityTracker.obtain()
        } else {
          velocityTracker.clear()
        }
        downX = ev.x
        downY = ev.y
        lastX = ev.x
        lastY = ev.y
        // The press always reaches the children, whether or not the drawer takes the gesture.
        super.dispatchTouchEvent(ev)
        // When idle, claim only presses in the edge strip beside the hidden drawer: the left edge
        // when right-aligned, the right edge otherwise. When open, claim every press.
        consumed = (if (state == STATE_IDLE) {
          (if (isRightAligned) downX < edgeThreshold else downX > width - edgeThreshold)
        } else {
          state == STATE_OPEN
        })
      }
      MotionEvent.ACTION_MOVE -> {
        velocityTracker?.addMovement(ev)
        // Units of 1000 give pixels per second, the same scale as settleThreshold.
        velocityTracker?.computeCurrentVelocity(1000)
        // Positive when the finger has moved toward opening: rightward when right-aligned,
        // leftward otherwise.
        val dragDistanceX = if (isRightAligned) ev.x - downX else downX - ev.x
        val dragDistanceY = ev.y - downY
        // Step since the last event, not since the press.
        val distanceX = ev.x - lastX
        val distanceY = ev.y - lastY
        DragDistanceHolder(distanceX)
        consumed = when (state) {
          STATE_IDLE -> {
            // A drag starts only from an edge press whose horizontal step beats both touchSlop and
            // the vertical step; the right-aligned test also needs that step to point right.
            val dragConsumed = if (isRightAligned) {
              downX < edgeThreshold && distanceX > touchSlop && distanceX > abs(distanceY)
            } else {
              downX > width - edgeThreshold && abs(distanceX) > touchSlop && abs(distanceX) > abs(distanceY)
            }
            if (dragConsumed) {
              onStateChanged(STATE_DRAGGING)
              true
            } else {
              false
            }
          }
          STATE_DRAGGING -> {
            dragBy(distanceX)
            true
          }
          STATE_FIX -> {
            super.dispatchTouchEvent(ev)
            true
          }
          STATE_OPEN -> {
            // A mostly vertical gesture past slop goes to the children if some descendant can
            // scroll, and the drawer stays fixed until release; a mostly horizontal one starts a
            // drag.
            if (abs(dragDistanceY) > touchSlop &&
              abs(dragDistanceY) > abs(dragDistanceX) &&
              this.canScrollInDirection(this, if (distanceY > 0) 1 else -1)) {
              super.dispatchTouchEvent(ev)
              onStateChanged(STATE_FIX)
              true
            } else if (abs(dragDistanceX) > touchSlop && abs(dragDistanceX) > abs(dragDistanceY)) {
              onStateChanged(STATE_DRAGGING)
              true
            } else {
              false
            }
          }
          else -> false
        }
        // Updated after the switch, so the next step is measured from this event.
        lastX = ev.x
        lastY = ev.y
      }
      MotionEvent.ACTION_UP -> {
        velocityTracker?.computeCurrentVelocity(1000)
        lastX = ev.x
        lastY = ev.y
        val distanceX = ev.x - downX
        val distanceY = ev.y - downY
        val distance = sqrt((downX - ev.x) * (downX - ev.x) + (downY - ev.y) * (downY - ev.y))
        // Example: touchSlop 16, press at (100,200) and release at (105,210) after 150 ms; the
        // distance is about 11.2 and 150 < 200, so this is a tap.
        if (distance <= touchSlop && System.currentTimeMillis() - touchDownTime < 200) {
          // True when the press lies beyond what the open drawer covers: right of startView.width
          // when right-aligned, left of width minus startView.width otherwise.
          val isTapWithinDrawer = if (isRightAligned) {
            downX > startView.width
          } else {
            downX < width - startView.width
          }
          if (isTapWithinDrawer) {
            settleOpenOnTap()
          }
        }
        consumed = when (state) {
          STATE_IDLE -> false
          STATE_DRAGGING -> {
            onStateChanged(STATE_SETTLING)
            // The second argument is the signed horizontal travel since the press; settleDrawer
            // reads only its sign.
            settleDrawer(velocityTracker?.xVelocity ?: 0.0f, distanceX)
            true
          }
          // An open drawer swallows the release of a horizontal swipe and lets other releases
          // reach the children.
          STATE_OPEN -> abs(distanceX) > touchSlop && abs(distanceX) > abs(distanceY)
          STATE_FIX -> {
            super.dispatchTouchEvent(ev)
            onStateChanged(STATE_OPEN)
            true
          }
          else -> false
        }
        // The tracker is recycled on every release and obtained again on the next press.
        velocityTracker?.recycle()
        velocityTracker = null
      }
      else -> consumed = false
    }
    return consumed || super.dispatchTouchEvent(ev)
  }

  // A tap outside the open drawer shuts it.
  private fun settleOpenOnTap() {
    settleClosed()
  }

  /**
   * Right-aligned, the first branch of settleDrawer opens. Otherwise both parts of the position
   * test fail, and the -xVelocity branch opens.
   */
  private fun settleOpen() = settleDrawer(
      slideDistance.toFloat() * if (isRightAligned) 1 else -1,
      -1.0f * if (isRightAligned) -1 else 1)

  /** Slides the drawer shut. */
  fun close() {
      settleClosed()
  }

  /**
   * Right-aligned, this reaches the -xVelocity branch; on the other side it hits the first branch.
   * Either way the drawer closes from any position.
   */
  private fun settleClosed() = settleDrawer(
      slideDistance.toFloat() * if (isRightAligned) -1 else 1,
      -1.0f * if (isRightAligned) 1 else -1)

  /**
   * Branches are tried in order: a fling toward a target, then position against half the drawer
   * width, then a fling the other way, then the remaining position case. Example, right-aligned,
   * drawer 300 wide, startX 180, xVelocity 0: the ratio 0.6 is at least 0.5 and -0 is below
   * settleThreshold, so it animates from 180 to 300 with progress 0.4.
   */
  private fun settleDrawer(xVelocity: Float, yVelocity: Float) {
    val startX = startView.translationX

    if (isRightAligned) {
      when {
        xVelocity > settleThreshold -> {
          createSettleAnimator((startView.width - startX) / startView.width,
                               startX,
                               startView.width.toFloat(),
                               STATE_OPEN).start()
        }
        startX / startView.width >= 0.5f && (yVelocity >= 0 || -xVelocity < settleThreshold) -> {
          createSettleAnimator((startView.width - startX)/ startView.width,
                               startX,
                               startView.width.toFloat(),
                               STATE_OPEN).start()
        }
        -xVelocity > settleThreshold -> {
          createSettleAnimator(startX / startView.width, startX, 0f, STATE_IDLE).start()
        }
        startX / startView.width < 0.5f && (yVelocity <= 0 || xVelocity < settleThreshold) -> {
          createSettleAnimator(startX / startView.width, startX, 0f, STATE_IDLE).start()
        }
      }
    } else {
      // On this side translationX runs from 0 when closed to -width when open, so the ratios are
      // negative and a positive xVelocity means closing.
      when {
        xVelocity > settleThreshold -> {
          createSettleAnimator(startX / startView.width, startX, 0f, STATE_IDLE).start()
        }
        startX / startView.width >= -0.5f && (yVelocity >= 0 || -xVelocity < settleThreshold) -> {
          createSettleAnimator(startX / startView.width, startX, 0f, STATE_IDLE).start()
        }
        -xVelocity > settleThreshold -> {
          createSettleAnimator((startView.width + startX) / startView.width,
                               startX,
                               -startView.width.toFloat(),
                               STATE_OPEN).start()
        }
        startX / startView.width < -0.5f && (yVelocity <= 0 || xVelocity < settleThreshold) -> {
          createSettleAnimator((startView.width + startX)/ startView.width,
                               startX,
                               -startView.width.toFloat(),
                               STATE_OPEN).start()
        }
      }
    }
  }

  /**
   * Clamps so the child never passes the open end: translationX stays at most startView.width when
   * right-aligned, at least -startView.width otherwise. Example: not right-aligned, width 300,
   * translationX -250, step -80; max(-80, -50) = -50, ending at -300.
   */
  private fun dragBy(distance: Float) {
    val distanceX = if (isRightAligned) {
      min(distance, startView.width.toFloat() - startView.translationX)
    } else {
      max(distance, -startView.translationX - startView.width)
    }
    startView.translationX += distanceX
    MoveDistanceHolder(distance)
  }

  override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT)

  override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

  override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

  /**
   * Takes the spec sizes as its own size in any mode, then measures the child with width/2 -
   * peekWidth plus margins counted as used. width is the size from the last layout, not the one
   * just set. Example: width 1080 with no margins and a MATCH_PARENT child under an exact 1080
   * spec gives the child 540.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                         View.MeasureSpec.getSize(heightMeasureSpec))
    checkSingleChild()

    val child = getChildAt(0)
    startView = child
    val childPadding = child.layoutParams as MarginLayoutParams

    var childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
        width / 2 - peekWidth + childPadding.leftMargin + childPadding.rightMargin,
        childPadding.width)
    var childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
        childPadding.topMargin + childPadding.bottomMargin,
        childPadding.height)

    startView.measure(childWidthMeasureSpec, childHeightMeasureSpec)
  }

  /**
   * Places the child just outside the bounds, left of 0 when right-aligned and right of width
   * otherwise, so only translationX brings it into view; the top margin is applied, horizontal
   * margins are not.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val startViewLayoutParams = startView.layoutParams as MarginLayoutParams
    val childMeasuredWidth = startView.measuredWidth
    val left = if (isRightAligned) -childMeasuredWidth else width
    startView.layout(
        left,
        startViewLayoutParams.topMargin,
        left + childMeasuredWidth,
        startViewLayoutParams.topMargin + startView.measuredHeight
    )
  }

  /**
   * Each addView checks after adding, so a second child is already attached when the exception is
   * thrown.
   */
  override fun addView(child: View) {
    super.addView(child)
    checkSingleChild()
  }

  override fun addView(child: View, params: LayoutParams) {
    super.addView(child, params)
    checkSingleChild()
  }

  override fun addView(child: View, width: Int, height: Int) {
    super.addView(child, width, height)
    checkSingleChild()
  }

  override fun addView(child: View, index: Int) {
    super.addView(child, index)
    checkSingleChild()
  }

  override fun addView(child: View, index: Int, params: LayoutParams) {
    super.addView(child, index, params)
    checkSingleChild()
  }

  /**
   * Also throws for zero children, so onMeasure fails on an empty layout.
   */
  private fun checkSingleChild() {
    if (childCount > 1 || childCount <= 0) {
      throw IllegalStateException("DrawerLayout can have and only have one child!")
    }
  }

  /**
   * Duration is 200 ms times the share of distance left to cover, capped at 200; progress 0.4
   * gives 80 ms. The same listener objects are re-pointed at the new start, end and target state,
   * and removeAllListeners drops the previous end listener before a new one is added.
   */
  private fun createSettleAnimator(
    initialProgress: Float,
    start: Float,
    end: Float,
    settleState: Int
  ): ValueAnimator
      = animator.apply {
        removeAllListeners()

        duration = (200 * abs(initialProgress)).toLong()
        duration = duration.coerceAtMost(200)
        setInterpolator(this@DrawerLayout.interpolator)

        translationListener =
            translationListener?.update(start, end, startView) ?: TranslationUpdater(start, end, startView)
        addUpdateListener(translationListener)

        stateListener = stateListener?.setState(settleState) ?: StateChangeListener(settleState, this@DrawerLayout::onStateChanged)
        addListener(SettleEndListener(stateListener!!))
      }

  /**
   * Searches depth first, from the last child, and any descendant that can scroll makes the answer
   * true. A RecyclerView with a LinearLayoutManager answers false when its first item is fully
   * shown and direction is positive, or its last item is fully shown and direction is negative;
   * any other RecyclerView answers true.
   */
  private fun canScrollInDirection(view: View, direction: Int): Boolean {
    if (view is ViewGroup) {
      for (index in view.childCount - 1 downTo 0) {
        if (canScrollInDirection(view.getChildAt(index), direction)) {
          return true
        }
      }
    }

    if (view is RecyclerView && (view.layoutManager as? LinearLayoutManager)
            ?.findFirstCompletelyVisibleItemPosition() == 0 && direction > 0) {
      return false
    }

    if (view is RecyclerView && (view.layoutManager as? LinearLayoutManager)
            ?.findLastCompletelyVisibleItemPosition() == view.adapter?.getItemCount()?.minus(1) &&
        direction < 0) {
      return false
    }

    return if (view is RecyclerView) {
      return true
    } else view.canScrollVertically(direction)
  }

  data class MoveDistanceHolder(val distance: Float)

  data class DragDistanceHolder(val distance: Float)

  /**
   * Interpolates linearly by the animated fraction, which already includes the interpolator: start
   * 180, end 300 and fraction 0.5 give 240.
   */
  private class TranslationUpdater(private var startOffset: Float, private var endOffset: Float, private var view: View) : ValueAnimator.AnimatorUpdateListener {
    fun update(startOffset: Float, endOffset: Float, view: View): TranslationUpdater {
      this.startOffset = startOffset
      this.endOffset = endOffset
      this.view = view
      return this
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
      val progress: Float = animation?.animatedFraction ?: 0f
      view.translationX = startOffset + (endOffset - startOffset) * progress
    }

  }
  /**
   * A function type so that SettleEndListener can call it; setState returns this so that
   * createSettleAnimator can reuse it in an elvis expression.
   */
  private class StateChangeListener(private var state: Int, private val onStateChanged: (Int) -> Unit) :
      (Animator) -> Unit {
    override fun invoke(p1: Animator) {
      notifyAnimationEnd(p1)
    }

    fun notifyAnimationEnd(animation: Animator) {
      onStateChanged(state)
    }

    fun setState(state: Int): StateChangeListener {
      this.state = state
      return this
    }

  }
  /**
   * Only the end callback forwards, handing the settle's target state to onStateChanged.
   */
  private class SettleEndListener(private val listener: (Animator) -> Unit) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
      listener(animation)
    }

    override fun onAnimationStart(animation: Animator) {

    }

  }

  companion object {
    private val TAG = DrawerLayout::class.java.simpleName

    // Drawer closed, touches pass through unless they start at the edge
    private const val STATE_IDLE = 0
    /**
     * The finger is moving the drawer; each move shifts the child through dragBy.
     */
    private const val STATE_DRAGGING = 1
    // Drawer open, waiting to see whether a gesture is a drag or a vertical scroll
    private const val STATE_OPEN = 2
    /**
     * The animator is running; moves and releases fall to the else branches until its end stores
     * the target state.
     */
    private const val STATE_SETTLING = 3
    // Vertical scroll handed over to the child
    private const val STATE_FIX = 4
  }
}
