/*
 * Turns a downward swipe on the landscape's touch controller into pull-to-refresh feedback and a
 * forecast refresh. Swipe-move events set the pull distance and the drag offset, which drive the
 * feedback view's fade, rotation and position. The zoom-end event resets the offset and, if the
 * pull passed REFRESH_DISTANCE, posts a refresh to the main thread. Position changes snap while
 * the user is interacting or the view is invisible; otherwise they run a 400 ms y animation,
 * during which a frame-tick listener keeps the fade and rotation in step with the view. ensureView
 * must be called for any visual effect, and detach undoes the subscriptions made in the
 * constructor.
 */
package app.indicators

import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.ValueAnimator2
import app.property.DisplayProperties as Animators
import app.ui.control.RsControl
import config.FeatureFlags
import app.devtools.LandscapeHud
import java.util.HashMap
import kotlin.math.max
import app.landscape4.NestTouchController
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.PointerEvent
import app.util.Clock
import app.util.GuideGate

open class PullToRefresh(private val screen: LandscapeHud) {
    companion object {
        /**
         * This is in scale-independent units: pull distances are divided by
         * FeatureFlags.getScale() before they are compared with it.
         */
        private const val REFRESH_DISTANCE = 60f
    }

    private var view: RefreshSwitch? = null

    private var animation: ValueAnimator2? = null

    /**
     * NaN starting values never compare equal, so the first setTargetPosition and applyPosition
     * calls always go through.
     */
    private var currentY = Float.NaN
    private var currentX = Float.NaN
    private var targetX = Float.NaN
    private var baseY = Float.NaN
    private var dragOffset = Float.NaN
    private var pullDistance = Float.NaN

    private val idleListener = IdleListener()

    /**
     * Runs when the gesture ends. Dropping the offset moves the view back to baseY, and a pull
     * past the threshold triggers a refresh. For example, a 90 px drag at scale 1.5 gives 60,
     * which is not greater than 60, so no refresh happens.
     */
    private val tickListener = ChangeListener<Any?> {
        dragOffset = 0f
        applyPosition()
        if (pullDistance > REFRESH_DISTANCE) {
            requestWeatherUpdate()
        }
        pullDistance = 0f
    }

    private val dragListener = ChangeListener<rs.core.event.Event> { value ->
        updateDragDistance(value as PointerEvent)
    }

    private val animationEndListener = object : AnimatorListenerAdapter2() {
        override fun onAnimationEnd(animator: Animator2) {
            // Stops the per-frame progress updates once the y animation finishes.
            val dispatcher = screen.landscapeContext.renderer.frameTimer.onTick ?: error("Required value was null.")
            dispatcher.remove(this@PullToRefresh.stageListener)
        }
    }

    // Updates the pull feedback from the view's position while it is animated
    private val stageListener = ChangeListener<Any?> {
        val refresh = view ?: error("Required value was null.")
        if (refresh.y.isNaN()) return@ChangeListener

        // Passes how far the animated view sits below baseY, in scaled units, so the fade and
        // rotation shrink as the view slides back.
        applyPullProgress(max(0f, refresh.y - baseY) / FeatureFlags.getScale())
    }

    init {
        val controller = resolveWeatherModel()
        controller.onSwipeStart.add(idleListener)
        controller.onSwipeMove.add(dragListener)
        controller.onZoomEnd.add(tickListener)
    }

    private fun resolveWeatherModel(): NestTouchController {
        return screen.landscapeNest.controller
    }

    private fun updateDragDistance(event: PointerEvent) {
        val controller = resolveWeatherModel()
        val startY = controller.startPoint ?: error("Required value was null.")
        // Movement above the start point clamps to 0. The raw pixel distance moves the view, while
        // the scaled distance drives the progress.
        val distance = max(0f, event.y - startY[1])
        pullDistance = distance / FeatureFlags.getScale()
        applyPullProgress(pullDistance)
        dragOffset = distance
        applyPosition()
    }

    private fun requestWeatherUpdate() {
        Clock.mainThread().post(::runWeatherUpdate)
    }

    private fun runWeatherUpdate() {
        // Returns early while a forecast task is already running, so repeated pulls don't start
        // extra refreshes.
        if (screen.view.momentSession.model.forecastState.getCurrentTask() != null) return
        HashMap<String, String>().put("name", "pull_update_weather")
        screen.view.momentSession.model.forecastState.refreshAll(true, 0L, true)
    }

    fun detach() {
        val controller = resolveWeatherModel()
        controller.onSwipeStart.remove(idleListener)
        controller.onSwipeMove.remove(dragListener)
        controller.onZoomEnd.remove(tickListener)

        // Listeners are removed before end() so animationEndListener does not run. The frame-tick
        // listener is therefore removed here directly.
        animation?.apply {
            removeAllListeners()
            end()
            animation = null
            val dispatcher = screen.landscapeContext.renderer.frameTimer.onTick ?: error("Required value was null.")
            if (dispatcher.has(stageListener)) {
                dispatcher.remove(stageListener)
            }
        }
    }

    protected fun applyPullProgress(distance: Float) {
        // Both fades come from GuideGate.map with the input range 5 to REFRESH_DISTANCE; the
        // view's fade targets 0..1.
        val fadeIn = GuideGate.map(distance, 5f, REFRESH_DISTANCE, 0f, 1f)
        val feedback = view ?: return
        feedback.alpha = fadeIn

        val iconAlpha = GuideGate.map(distance, 5f, REFRESH_DISTANCE, 0f, 0.7f)
        // Past the threshold the icon goes straight to full strength instead of the 0.7 cap. The
        // result is then scaled by the stage's "alpha" buffer value.
        val refreshAlphaLevel = if (distance > REFRESH_DISTANCE) 1f else iconAlpha
        feedback.icon.alpha = refreshAlphaLevel * feedback.requireStage().buffers.getFloat("alpha")

        // Rotation grows linearly with distance and reaches π at REFRESH_DISTANCE; for example, a
        // distance of 30 gives π/2.
        feedback.rotation = (distance * Math.PI / REFRESH_DISTANCE).toFloat()
    }

    fun ensureView(): RsControl {
        // The view is created and initialized once; later calls return the same instance.
        var feedback = view
        if (feedback == null) {
            feedback = RefreshSwitch()
            view = feedback
            feedback.initialize()
        }

        return feedback
    }

    fun setTargetPosition(targetX: Float, baseY: Float) {
        if (this.targetX == targetX && this.baseY == baseY) return
        this.targetX = targetX
        this.baseY = baseY
        applyPosition()
    }

    private fun applyPosition() {
        val feedback = view ?: return
        val nextX = this.targetX
        val nextY = this.baseY + dragOffset
        if (currentX == nextX && currentY == nextY) return
        currentX = nextX
        currentY = nextY

        val controller = resolveWeatherModel()
        // During an active gesture, or while the view is fully transparent, the view jumps to the
        // new spot, so dragging follows the finger without lag.
        val shouldSnap = controller.isInteracting || feedback.alpha == 0f
        if (shouldSnap) {
            feedback.x = currentX
            feedback.y = currentY
            return
        }

        // The y animator is created on first need and reused for later moves, with its end
        // listener attached once.
        val animator = animation ?: run {
            val property = Animators.yProperty(feedback)
            property.setDuration(400L)
            animation = property
            property.addListener(animationEndListener)
            property
        }

        animator.setFloatValues(nextY)

        if (animator.isRunning) {
            animator.end()
        }
        animator.reset()
        val dispatcher = screen.landscapeContext.renderer.frameTimer.onTick ?: error("Required value was null.")
        dispatcher.add(stageListener)
    }

    /**
     * Ignores swipe-start events.
     */
    private class IdleListener : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            return
        }
    }
}
