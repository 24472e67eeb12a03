/*
 * Turns raw pointer, surface-drag and pinch events from the stage into landscape gestures. A drag
 * with the primary button pressed moves the moment's time by its horizontal distance, a downward
 * drag starts a swipe, and multi-pointer drags and pinches pan and zoom the view. start() builds
 * the flick scroller and detouch timer and registers motionListener, dragListener and
 * scaleListener, so it must run before any event arrives; attach() sets disposed and unregisters
 * them. All listeners share the flags touchActive, scrollLocked, scrollDragging and scrollActive,
 * and resetTouchState cuts a one-finger gesture short as soon as a pan or pinch takes over.
 * Outcomes are reported through the public EventDispatchers.
 */
package app.landscape4

import analytics.Analytics
import report.ErrorReporter
import app.gesture.GestureConfig
import app.geometry.Vec2
import i18n.Localizer
import time.TimeUtils
import app.time.Timer
import app.util.AdsState
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.formatStackTrace
import rs.core.log
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SourceStatus as GlContextEvent
import rs.lib.mp.pixi.GlSurfaceEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.FlickScroller
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.LandscapeTransform

class NestTouchController(private val nest: LandscapeView3) {
    private lateinit var inertiaScrollHelper: FlickScroller
    private var detouched = false
    private lateinit var detouchTimer: Timer
    /**
     * True while a touch that began during the detouch timer's run from an earlier touch is down;
     * such a touch skips moves and, if it ends before the timer fires, calls tryGoLive.
     */
    private var detouching = false
    /**
     * Set when a touch starts while a scroll, a swipe or a detouch is in progress, so the next
     * detouch tick is swallowed instead of firing onTouchEnd.
     */
    private var animating = false
    /**
     * Vertical swipe in progress: set when the drag from startPoint goes further down than
     * GestureConfig.swipeThreshold.
     */
    private var scrollDragging = false
    /**
     * Where the current one-finger drag is measured from, null when no drag is tracked; while time
     * scrolls its x follows each new position, so horizontal deltas become per-move steps.
     */
    var startPoint: Vec2? = null
        private set
    private var lastPoint: Vec2? = null
    private var pressedObject: DisplayObject? = null
    /**
     * Set when a touch lands on an object outside nest; later moves and the end of that touch are
     * then ignored.
     */
    private var cancelled = false
    /**
     * Id of the pointer whose coordinates drive the drag; onPointerChanged hands it to the
     * remaining finger.
     */
    private var activePointerId = 0
    private var multiTouch = false
    private var disposed = false
    private var touchActive = false
    /**
     * Horizontal time scroll in progress, latched from isPrimaryPressed on the first drag move.
     */
    private var scrollLocked = false
    private var singleTouch = false
    private var ready = true
    private var flinging = false
    /**
     * Last value written to the stage's scroll-lock property, so setScrollLocked writes only on a
     * change.
     */
    private var scrollLockedState = false
    private var idleTimer: Timer? = null
    /**
     * Holds the result of userTransform?.copy() taken when flinging turns on; release() animates
     * back to it.
     */
    private var savedTransform: LandscapeTransform? = null
    /**
     * A multi-pointer pan through dragListener is running; together with scrollLockedY it drives
     * paused.
     */
    private var scrollActive = false
    /**
     * True between a pinch's start and end action ids, as set by scaleListener.
     */
    private var scrollLockedY = false
    private var paused = false

    /**
     * The touch context that LandscapeActions switches on while it runs and off when it stops:
     * what it enables is shown nowhere, so nothing reads it (README).
     */
    class TouchContext {
        var enabled = false
    }
    private val touchContext = TouchContext()
    fun getContext(): TouchContext = touchContext

    val landscape: LandscapeView2
        get() = nest.landscape

    val scroller: LandscapeView
        get() = landscape.getView()

    val stage: Stage
        get() = nest.context.stage

    val isPaused: Boolean
        get() = paused

    val isMultiTouch: Boolean
        get() = multiTouch

    val isFlinging: Boolean
        get() = flinging

    val isScrollActive: Boolean
        get() = scrollActive

    val isScrollDragging: Boolean
        get() = scrollDragging

    /** A finger is down on the landscape (from touch start to its end). */
    val isInteracting: Boolean
        get() = touchActive

    val onScrollStart = EventDispatcher<Any?>()
    val onPanEnd = EventDispatcher<Any?>()
    val onSwipeStart = EventDispatcher<Any?>()
    val onSwipeMove = EventDispatcher<Event>()
    val onZoomEnd = EventDispatcher<Any?>()
    val onIdle = EventDispatcher<Any?>()
    val onTouchEnd = EventDispatcher<Event>()
    val onPress = EventDispatcher<Event>()
    val onTransformChange = EventDispatcher<Any?>()

    /**
     * Limits the per-event pinch factor to 0.9..1.1: 1.25 becomes 1.1, 0.5 becomes 0.9 and 1.0
     * passes through, so one event changes the zoom by at most 10 percent.
     */
    private fun clampScale(s: Float): Float {
        val maxScale = 1.1f
        val minScale = 0.9f
        return when {
            s < minScale -> minScale
            s > maxScale -> maxScale
            else -> s
        }
    }

    /**
     * Pans by a screen delta; does nothing until the view has a defaultTransform.
     */
    private fun scrollLandscape(dx: Float, dy: Float) {
        val view = checkNotNull(nest.landscape).getView()
        if (view.defaultTransform == null) return
        view.panBy(dx, dy)
    }

    /**
     * Multiplies the current scale by the pinch factor around the focus point: scale 2.0 and
     * factor 1.1 zoom to 2.2.
     */
    private fun applyScaleAt(action: Float, screenX: Float, screenY: Float) {
        if (scroller.defaultTransform == null) return
        val scale = scroller.scale * action
        scroller.zoomTo(scale, screenX, screenY)
    }

    /**
     * Dispatches a press event first; a listener that sets consumed keeps the moment from going
     * live. A cancelled touch skips all of this.
     */
    private fun tryGoLive() {
        if (cancelled) return
        val e = Event("press")
        onPress.dispatch(e)
        if (e.consumed) return
        nest.context.moment.setLive()
    }

    private fun fireTouchEnd() {
        val e = Event("touchEnd")
        onTouchEnd.dispatch(e)
    }

    /**
     * True while either one-finger gesture, time scroll or swipe, holds the lock.
     */
    private fun isScrollLockedAny() = scrollLocked || scrollDragging

    private fun reset() {
    }

    private fun onDetouchTimer() {
        if (disposed) return
        detouched = true
    }

    /**
     * Handles the cancel action: ends any drag and releases the scroll lock, then lets the flick
     * scroller finish unless the hit test cancelled the touch.
     */
    private fun stopInertia() {
        if (startPoint != null) {
            resetTouchState()
        }
        startPoint = null
        touchActive = false
        if (scrollDragging || scrollLocked) {
            scrollDragging = false
            scrollLocked = false
            setScrollLocked(false)
        }
        if (cancelled) return
        inertiaScrollHelper.onTouchEnd()
    }

    /**
     * Only a lone first finger starts tracking; events with any other pointer count are ignored
     * here.
     */
    private fun onTouchStart(e: PointerEvent) {
        val pointerCount = e.getPointerCount()
        if (pointerCount != 1) return
        touchActive = true
        cancelled = false
        val pointerId = e.getActionIndex()
        val localX = e.getPointerX(pointerId)
        val localY = e.getPointerY(pointerId)
        activePointerId = e.getPointerId(0)
        lastPoint = Vec2(localX, localY)
        startPoint = lastPoint
        // Any running flick stops as soon as a finger lands.
        inertiaScrollHelper.stopInertia()
        // A touch that begins while the previous touch's detouch timer still runs counts as a
        // second tap (detouching); one that begins mid-gesture only sets animating, so the pending
        // tick is skipped.
        if (detouching || scrollLocked || scrollDragging) {
            animating = true
            detouching = false
        } else {
            detouching = detouchTimer.isRunning
        }
        inertiaScrollHelper.startTracking(e)
        if (detouching) {
            restartInertia()
        }
        // Restarting the timer on each touch opens a fresh detouchDelay window for the next one.
        detouchTimer.reset()
        detouchTimer.start()
        // Touches that hit a display object outside nest are cancelled and never scroll; a miss
        // (null) counts as inside.
        pressedObject = stage.eventDispatcher.hitTest(localX, localY)
        val pressed = pressedObject
        if (pressed != null) {
            val isLocal = DisplayUtil.isInside(nest, pressed)
            if (!isLocal) {
                startPoint = null
                cancelled = true
                return
            }
        }
        startPoint = Vec2(localX, localY)
    }

    /**
     * Follows the active pointer rather than index 0, so lifting the first finger does not make
     * the drag jump. An index beyond the pointer count is reported and the move is dropped.
     */
    private fun onTouchMove(e: PointerEvent) {
        if (cancelled || detouching) return
        val index = e.findPointerIndex(activePointerId)
        if (index == -1) {
            return
        }
        if (index >= e.getPointerCount()) {
            ErrorReporter.put("index", index)
            ErrorReporter.put("pointerCount", e.getPointerCount())
            ErrorReporter.put("activePointerId", activePointerId)
            ErrorReporter.report(IllegalStateException("unexpected pointer index"))

            return
        }
        val localX: Float
        val localY: Float
        try {
            localX = e.getPointerX(index)
            localY = e.getPointerY(index)
        } catch (e2: Exception) {
            if (AdsState.bannerShown) {
                val message = """
    2, unexpected pointer index, index=$index, pointerCount=${e.getPointerCount()}, e2...
    ${formatStackTrace(e2)}
    """.trimIndent()
                throw RuntimeException(message)
            } else {
                return
            }
        }
        // Only a single pointer with id 0 starts a drag; once a scroll or swipe holds, moves keep
        // feeding onTouchDrag.
        singleTouch = e.getPointerCount() == 1 && e.getPointerId(0) == 0
        if (scrollLocked || singleTouch || scrollDragging) {
            onTouchDrag(e, localX, localY)
        }
        // Updated after onTouchDrag, so lastPoint still holds the previous position when the pan
        // delta is taken there.
        lastPoint = Vec2(localX, localY)
    }

    private fun onTouchIgnored(e: PointerEvent) {
    }

    /**
     * When the active finger lifts while others stay down, the other finger (index 1 if index 0
     * lifted, else 0) becomes the active pointer and startPoint is moved onto it in place, keeping
     * the drag continuous.
     */
    private fun onPointerChanged(e: PointerEvent) {
        if (cancelled) return
        val pIndex = e.getActionIndex()
        val pos = startPoint ?: return
        val pType = e.getPointerId(pIndex)
        if (activePointerId != pType) return
        if (e.getPointerCount() == 0) return
        val newPrimary = if (pIndex == 0) 1 else 0
        pos.x = e.getPointerX(newPrimary)
        pos.y = e.getPointerY(newPrimary)
        activePointerId = e.getPointerId(newPrimary)
    }

    /**
     * Ends a touch: releases the scroll lock, starts flick inertia after a time scroll, and
     * reports onPanEnd plus the time_swipe analytics event, or onZoomEnd after a swipe.
     */
    private fun onTouchFinished(e: PointerEvent) {
        if (cancelled) {
            touchActive = false
            return
        }
        inertiaScrollHelper.onTouchCancel()
        if (scrollActive) {
            // The event is marked with setTertiaryPressed when a pan or a pinch ran during this
            // touch.
            e.setTertiaryPressed(true)
            setScrollActive(false)
        }
        touchActive = false
        if (scrollLockedY) {
            e.setTertiaryPressed(true)
        }
        this.startPoint = null
        val wasScrollLocked = scrollLocked
        if (wasScrollLocked) {
            inertiaScrollHelper.startInertia()
            scrollLocked = false
        }
        val wasDragging = scrollDragging
        if (wasDragging) {
            scrollDragging = false
        }
        if (wasScrollLocked || wasDragging) {
            log("NestTouchController, before isScrollLocked=false")
            setScrollLocked(false)
        }
        // A second tap that ends before the detouch timer fires stops the timer, so no onTouchEnd
        // follows, and calls tryGoLive.
        if (detouching) {
            if (detouchTimer.isRunning) {
                detouchTimer.stop()
                tryGoLive()
            }
            detouching = false
        }
        startPoint = null
        if (wasScrollLocked) {
            onPanEnd.dispatch(null)
            Analytics.logEvent("time_swipe", null)
        }
        if (wasDragging) {
            scrollDragging = false
            onZoomEnd.dispatch(null)
        }
    }

    /**
     * The delta's sign is flipped for right-to-left layouts, so the same finger motion moves time
     * the opposite way.
     */
    private fun scrollByDelta(delta: Float) {
        if (cancelled) return
        advanceTime(if (Localizer.isRtl) -delta else delta)
        stage.renderer.requestFrame()
    }

    /**
     * Decides the gesture on the first move that gets past the guards, then applies it on every
     * move.
     */
    private fun onTouchDrag(e: PointerEvent, globalX: Float, globalY: Float) {
        var shouldLockScroll = false
        var shouldStartSwipe = false
        val sPos = startPoint
        val totalDx: Float
        val totalDy: Float
        if (sPos != null) {
            totalDx = globalX - sPos.x
            totalDy = globalY - sPos.y
            // With several fingers or while flinging, a one-finger gesture that is already locked
            // turns into a plain pan by the step from lastPoint.
            if (multiTouch || flinging) {
                if (isScrollLockedAny()) {
                    setScrollActive(true)
                    val last = lastPoint ?: throw IllegalStateException("Required value was null.")
                    scrollLandscape(globalX - last.x, globalY - last.y)
                    return
                }
            }
            // The lock decision is made once: after multiTouch or a lock is set, later moves skip
            // this block.
            if (multiTouch || scrollLocked || scrollDragging) {
            } else {
                scrollLocked = e.isPrimaryPressed
                // Only a downward drag (positive dy) over the threshold starts a swipe; upward
                // motion never does.
                shouldStartSwipe = totalDy > GestureConfig.swipeThreshold
                scrollDragging = shouldStartSwipe
                shouldLockScroll = scrollLocked
                if (shouldLockScroll || shouldStartSwipe) {
                    log("NestTouchController, before isScrollLocked=true")
                    setScrollLocked(true)
                    // Stopping the detouch timer here means a drag never counts as a tap for
                    // onTouchEnd or tryGoLive.
                    detouchTimer.stop()
                }
            }
            if (flinging) return
            if (scrollLocked) {
                // Moving the start x to the current x turns totalDx into a per-move step: from
                // start 100, a move to 130 scrolls 30, then a move to 140 scrolls 10.
                sPos.x = globalX
                scrollByDelta(totalDx)
                inertiaScrollHelper.trackMove(e)
            }
        }
        // Events are dispatched after the flags are updated, so listeners see the new state.
        if (sPos != null) {
            if (shouldLockScroll) {
                onScrollStart.dispatch(null)
            }
            if (shouldStartSwipe) {
                onSwipeStart.dispatch(null)
            }
            if (scrollDragging) {
                onSwipeMove.dispatch(e)
            }
        }
    }

    /**
     * Each real change restarts the idle timer, built once with 10000 and 1 as arguments, and sets
     * flinging; the timer's tick clears flinging again. onIdle fires on each change.
     */
    fun setPaused(paused: Boolean) {
        if (this.paused == paused) {
            return
        }
        this.paused = paused
        var timer = idleTimer
        if (timer == null) {
            timer = Timer(10000L, 1)
            timer.onTick.addListener(detouchFinishedListener)
            idleTimer = timer
        }
        timer.reset()
        timer.start()
        setFlinging(true)

        if (!paused) {
            // Unpausing reapplies nest's transform in manifest mode or while playing.
            if (nest.mode == "manifest" || nest.isPlay()) {
                nest.applyTransform()
            }
            if (!ready) {
                cancelIdle()
            }
        }
        onIdle.dispatch(null)
    }

    fun setMultiTouch(value: Boolean) {
        multiTouch = value
    }

    /**
     * Snapshots the view's user transform when flinging starts and drops it when flinging stops;
     * onTransformChange fires on each change.
     */
    fun setFlinging(value: Boolean) {
        if (flinging == value) return
        flinging = value
        savedTransform = if (flinging) landscape.getView().userTransform?.copy() else null
        onTransformChange.dispatch(null)
    }

    private fun setScrollActive(value: Boolean) {
        if (scrollActive == value) return
        scrollActive = value
        updatePaused()
    }

    private fun setScrollLocked(value: Boolean) {
        if (scrollLockedState == value) return
        scrollLockedState = value
        log("LandscapeNestTouchController, before isScrollLocked=$scrollLockedState")
        stage.eventDispatcher.getScrollLockProperty().value = scrollLockedState
    }

    private fun setScrollLockedY(value: Boolean) {
        if (scrollLockedY == value) return
        scrollLockedY = value
        updatePaused()
    }

    /**
     * paused follows whether a multi-pointer pan or a pinch is active.
     */
    private fun updatePaused() {
        setPaused(scrollActive || scrollLockedY)
    }

    /**
     * Routes pointer actions by code; an action read that throws IllegalArgumentException is
     * reported and mapped to -1, which like other unlisted codes matches no branch.
     */
    private val motionListener: ChangeListener<PointerEvent> = object : ChangeListener<PointerEvent> {
        override fun onEvent(e: PointerEvent) {
            if (disposed) return
            if (e.consumed) return
            val type = try {
                e.action
            } catch (ierr: IllegalArgumentException) {
                ErrorReporter.warn("e", e.toString())
                ErrorReporter.report(ierr)
                -1
            }
            when (type) {
                0 -> onTouchStart(e)
                1 -> onTouchFinished(e)
                2 -> onTouchMove(e)
                3 -> stopInertia()
                5 -> onTouchIgnored(e)
                6 -> onPointerChanged(e)
            }
        }
    }

    /**
     * Each inertia step scrolls time by its velocity, with the same RTL and cancel handling as a
     * drag.
     */
    private val inertiaListener: ChangeListener<FlickScroller.InertiaEvent> = object : ChangeListener<FlickScroller.InertiaEvent> {
        override fun onEvent(e: FlickScroller.InertiaEvent) {
            scrollByDelta(e.velocity)
        }
    }

    private val dragListener: ChangeListener<GlSurfaceEvent> = object : ChangeListener<GlSurfaceEvent> {
        override fun onEvent(e: GlSurfaceEvent) {
            // Skipped while a one-finger gesture holds the stage scroll lock, or when a single
            // pointer pressed something other than the stage.
            if (stage.eventDispatcher.getScrollLockProperty().value || e.pointers.getPointerCount() == 1 && stage.eventDispatcher.getPressedTarget() != stage || disposed) {
                return
            }
            if (e.actionId == 2) {
                setScrollActive(false)
                return
            }
            // More than one pointer, a set multiTouch or flinging makes this a pan, which also
            // pauses through updatePaused.
            if ((e.pointers.getPointerCount() > 1 || multiTouch || flinging) && !scrollActive) {
                setScrollActive(true)
            }
            if (scrollActive && !scrollDragging && !scrollLocked) {
                if (startPoint != null) {
                    resetTouchState()
                }
                // Surface deltas are negated before panning.
                val px = -e.deltaX
                val py = -e.deltaY
                scrollLandscape(px, py)
            }
        }
    }

    /**
     * Pinch handling: actionId 1 and 2 bracket the pinch through scrollLockedY; a time scroll or a
     * swipe blocks zooming, and otherwise any pending one-finger drag ends before scaling.
     */
    private val scaleListener: ChangeListener<GlContextEvent> = object : ChangeListener<GlContextEvent> {
        override fun onEvent(e: GlContextEvent) {
            if (disposed) return
            val actionId = e.actionId
            val interactionManager = stage.eventDispatcher
            val pressedDob = stage.eventDispatcher.getPressedTarget()
            log("onGlScale(), e.actionId=$actionId, interactionManager.pressedDob=$pressedDob, isScrollLocked=${interactionManager.getScrollLockProperty().value}")
            if (stage.eventDispatcher.getScrollLockProperty().value) {
                return
            }
            when (e.actionId) {
                1 -> setScrollLockedY(true)
                2 -> setScrollLockedY(false)
            }
            if (scrollDragging || scrollLocked) {
                return
            }
            if (startPoint != null) {
                resetTouchState()
            }
            val appliedScale = clampScale(e.scale)
            var fx = e.focusX
            var fy = e.focusY
            val horizon = landscape.scene.displayObject
            if (horizon != null) {
                // The horizon line in stage y is the scene object's y plus its scaled
                // horizonHeight: y 100, height 300 and scale 0.5 give 250.
                val horizonY = horizon.y + scroller.horizonHeight * horizon.scale
                // Pinching above the horizon zooms around the bottom center
                if (fy < horizonY) {
                    fx = landscape.getViewWidth() / 2f
                    fy = landscape.effectiveHeight.toFloat()
                }
            }
            applyScaleAt(appliedScale, fx, fy)
        }
    }


    /**
     * Runs once detouchDelay has passed after a touch start: it swallows one tick after a
     * mid-gesture start, does nothing while a finger is still down, and otherwise dispatches
     * onTouchEnd.
     */
    private val detouchListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (animating) {
                animating = false
                return
            }
            if (touchActive) return
            fireTouchEnd()
        }
    }

    private val detouchFinishedListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            setFlinging(false)
        }
    }

    /**
     * Ends any one-finger gesture when a pan or a pinch takes over: releases the lock, then
     * reports onZoomEnd for a swipe or onPanEnd for a time scroll.
     */
    private fun resetTouchState() {
        startPoint = null
        touchActive = false
        if (scrollDragging || scrollLocked) {
            setScrollLocked(false)
        }
        if (scrollDragging) {
            scrollDragging = false
            onZoomEnd.dispatch(null)
        }
        if (scrollLocked) {
            scrollLocked = false
            onPanEnd.dispatch(null)
        }
    }

    /**
     * Sets disposed first so listeners that still fire return early, then unregisters every
     * listener and drops the idle timer.
     */
    fun attach() {
        disposed = true
        inertiaScrollHelper.inertiaEvent.removeListener(inertiaListener)
        inertiaScrollHelper.attachTimer()
        stage.glSurfaceEvents.removeListener(dragListener)
        stage.glContextEvents.removeListener(scaleListener)
        stage.onMotion.removeListener(motionListener)
        detouchTimer.stop()
        idleTimer?.let {
            it.onTick.removeListener(detouchFinishedListener)
            if (it.isRunning) {
                it.stop()
            }
            idleTimer = null
        }
        Clock.threadController().post { reset() }
    }

    /**
     * Stops the idle timer and clears flinging now instead of on its tick.
     */
    fun cancelIdle() {
        idleTimer?.stop()
        setFlinging(false)
    }

    /**
     * Must run before any pointer event: inertiaScrollHelper and detouchTimer are lateinit, and
     * the listeners registered here use them.
     */
    fun start() {
        inertiaScrollHelper = FlickScroller()
        inertiaScrollHelper.inertiaEvent.addListener(inertiaListener)
        detouchTimer = Timer(GestureConfig.detouchDelay, 1)
        detouchTimer.onTick.addListener(detouchListener)
        stage.onMotion.addListener(motionListener)
        stage.glSurfaceEvents.addListener(dragListener)
        stage.glContextEvents.addListener(scaleListener)
        Clock.threadController().enqueue(::onDetouchTimer)
    }

    /**
     * Stops any running flick; onTouchStart calls it when a second tap begins.
     */
    fun restartInertia() {
        inertiaScrollHelper.stopInertia()
    }

    /**
     * animateTransform reads savedTransform before setFlinging(false) clears it, so this order is
     * required.
     */
    fun release() {
        idleTimer?.stop()
        landscape.getView().animateTransform(savedTransform, callback = {
        })
        setFlinging(false)
    }

    /**
     * Converts a scroll delta to milliseconds: a delta equal to targetTimeScale moves 18,000,000
     * ms (5 hours), and half of it moves 9,000,000 ms.
     */
    private fun advanceTime(delta: Float) {
        val oldM = nest.context.moment
        // A swipe over the full distance moves the time by 5 hours
        val deltaTime = (delta / GestureConfig.targetTimeScale * (3600000L * 5f).toLong()).toLong()
        val newTime = oldM.localTime + deltaTime
        // newMTime is the new local time minus the zone offset converted from hours; above 7200000
        // it posts an update of AppOptions.lastShownDay, made only when more than 86400000 ms have
        // passed since the stored value.
        val newMTime = newTime - TimeUtils.hoursToMillis(oldM.timeZone)
        if (newMTime > 7200000L) {
            Clock.threadController().post {
                val clockTime = TimeUtils.now()
                val appOptions = AppOptions
                if (clockTime - appOptions.lastShownDay > 86400000L) {
                    appOptions.lastShownDay = clockTime
                }
            }
        }
        oldM.localTime = newTime
    }

    companion object
}
