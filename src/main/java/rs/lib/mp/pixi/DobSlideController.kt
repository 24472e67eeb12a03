/*
 * Animates one display object along x or y to slide it to or from an edge of a UiBox over 150 ms.
 * slide() picks the edge, computes the end coordinate and, in mode 1, jumps the object there and
 * animates back to where it was; in mode 2 it animates out and then hides the object. When the
 * animation ends, or at once if the object has no stage, the same SlideEventDispatcher event is
 * sent through eventDispatcher.
 */
package rs.lib.mp.pixi

import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.ValueAnimator2
import app.property.DisplayProperties
import rs.core.event.Event
import rs.core.event.EventDispatcher
import app.track.UiBox

class DobSlideController(dob: DisplayObject) {
    companion object {

    }

    private val target = dob
    
    /**
     * Read by slide() when direction is 0, 2 or 4, so it must be set before such a call.
     */
    lateinit var box: UiBox

    val eventDispatcher = EventDispatcher<SlideEventDispatcher>()

    // 1 - slide in to the current position, 2 - slide out and hide
    var mode: Int = 1
        set(value) {field = value}

    // 0 - auto, 1 - left, 2 - right, 3 - top, 4 - bottom
    var direction = 0
        set(value) {field = value}

    /**
     * Animator of the current slide; replaced on each animated slide().
     */
    private var tween: ValueAnimator2? = null

    /**
     * One event instance is dispatched for every finished slide.
     */
    private val listener = SlideEventDispatcher()

    /**
     * True from the start of an animated slide until its end callback; left unchanged when the
     * object has no stage.
     */
    private var animating = false

    /**
     * Ends the running animation, drops its listeners, then forgets it.
     */
    fun stopTween() {
        tween?.end()
        tween?.removeAllListeners()
        tween = null
    }

    fun isAnimating(): Boolean {
        return animating
    }

    fun slide() {
        tween?.let {
        if (it.isRunning) {
            it.end()
        }}
        val target = target
        // Without a stage nothing is animated; listeners are told at once.
        if (target.stage == null) {
            eventDispatcher.dispatch(listener)
            return
        }
        animating = true
        var d = direction
        // Auto direction starts from left with the object's width as the value to beat, then takes
        // right, top or bottom when its distance is smaller. Example: box 800x600, object at
        // (700,100) sized 80x50: left 80, right 800-780=20 wins, top 100 and bottom 450 do not, so
        // it slides right.
        if (d == 0) {
            val uiUtil = DisplayUtil
            var shortestDistance = uiUtil.widthOf(target)
            d = 1
            val distanceToRight = box.width - (target.x + uiUtil.widthOf(target))
            if (distanceToRight < shortestDistance) {
                shortestDistance = distanceToRight
                d = 2
            }
            val distanceToTop = target.y
            if (distanceToTop < shortestDistance) {
                d = 3
                shortestDistance = distanceToTop
            }
            val distanceToBottom = box.height - (target.y + uiUtil.heightOf(target))
            if (distanceToBottom < shortestDistance) {
                d = 4
            }
        }
        var endX = 0f
        var endY = 0f
        when (d) {
            1 -> {
                endX = -(target.x + DisplayUtil.widthOf(target))
            }

            2 -> {
                endX = box.width - target.x
            }

            3 -> {
                endY = -(target.y + DisplayUtil.heightOf(target))
            }

            4 -> {
                endY = box.height
            }
        }

        val horizontal = d == 1 || d == 2

        // Slide in: the object is placed at the computed end and that value is swapped with its
        // current one, so the animation brings it back; only the moving axis is touched.
        if (mode == 1) {
            if (horizontal) {
                val temp = target.x
                target.x = endX
                endX = temp
            }
            else {
                val temp = target.y
                target.y = endY
                endY = temp
            }
        }

        tween?.end()

        var end = endX
        val animator = when (horizontal) {
            true -> {
                DisplayProperties.xProperty(target)
            }
            else -> {
                val yAnimator = DisplayProperties.yProperty(target)
                end = endY
                yAnimator
            }
        }
        tween = animator
        animator.setDuration(150L)

        animator.addListener(object : AnimatorListenerAdapter2() {
            // Listeners are notified before a mode 2 object is hidden.
            override fun onAnimationEnd(animation: Animator2) {
                animating = false
                eventDispatcher.dispatch(listener)
                if (mode == 2) {
                    target.isVisible = false
                }
            }
        })

        // Made visible first, so an object hidden by an earlier slide out shows while sliding in.
        target.isVisible = true
        animator.setFloatValues(end)
        animator.reset()
    }

    inner class SlideEventDispatcher: Event("DobSlideController")

}
