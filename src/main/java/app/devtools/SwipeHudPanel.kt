/*
 * Lets the HUD be swiped vertically between two pages by handing this control to a ScrollPanel as
 * its content, with the panel's callbacks driving everything. A drag start reports the transition
 * start. Each position change moves the control and reports progress to the LandscapeHud. The end
 * of motion reports the final progress, brings UiOptions.hud visibility in line with the page and
 * fires hudUpdatedEvent. Page 0 counts as both collapsed and HUD-visible, and doInit and doDispose
 * must pair, since one attaches the controller and the other removes every listener and detaches
 * it.
 */
package app.devtools

import app.ui.control.RsControl
import app.ui.control.ScrollPanel
import app.ui.control.SwipeGesture
import app.util.Clock
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.PointerEvent
import yo.core.options.AppOptions
import yo.lib.mp.model.options.UiOptions

class SwipeHudPanel(private val screen: LandscapeHud) : RsControl() {
    lateinit var swipeController: ScrollPanel
        private set

    @JvmField
    var swipeEndEvent = EventDispatcher<Any?>()
    @JvmField
    var hudUpdatedEvent = EventDispatcher<Any?>()

    /**
     * True from a drag start until the next motion end; isDragging exposes it.
     */
    private var dragging = false
    private var hiding = false
    /**
     * Last progress computed in updatePosition, handed to onHudTransitionEnd when motion stops.
     */
    private var swipeProgress = 0f
    /**
     * Guards setControllerAttached so setContent and clearContent run only on a real change.
     */
    private var controllerAttached = false

    /**
     * Clamps -y / cellSize to 0..1 and inverts it: with a cell size of 400, y = -100 gives 0.75, y
     * = 0 or above gives 1, and y = -400 or below gives 0.
     */
    private fun progressAt(y: Float) = 1 - min(1f, max(0f, -y / swipeController.getCellSize()))

    private val dragEndListener = ChangeListener { e: SwipeGesture ->
        dragging = true
        val progress = progressAt(this.y)
        // With the gesture enabled the direction is away from the current page (collapsed gives
        // false); otherwise it is the reverse.
        val going_up = if (e.getEnabled()) !isCollapsed else isCollapsed
        screen.onHudTransitionStart(progress, going_up)
        swipeEndEvent.dispatch(null)
    }

    private val positionListener = ChangeListener<Any?> {
        val y = swipeController.getPosition()
        updatePosition(y)
    }

    private fun updatePosition(y: Float) {
        // Positions reported before the control is on a stage are dropped, leaving y and progress
        // unchanged.
        if (stage == null) return
        super.y = floor(y)
        val progress = progressAt(y)
        swipeProgress = progress
        screen.onHudTransitionProgress(progress)
    }

    class MotionListener : ChangeListener<PointerEvent> {
        override fun onEvent(e: PointerEvent) {
            // Pointer events whose action index is above 1 are cancelled.
            if (e.getActionIndex() > 1) {
                e.setCancelled(true)
            }
        }
    }

    private val motionListener = MotionListener()

    private val stateListener = ChangeListener<Any?> {
        screen.onHudTransitionEnd(swipeProgress)

        val index = swipeController.getTopIndex()
        val collapsed = index == 0
        // Page 0 blocks rightward scrolling, the same rule setSwipeOpen applies.
        swipeController.blockRight = index == 0

        // Hud visibility follows the collapsed state
        Clock.threadController().post {
            // The task runs after this listener returns, so it skips its work if the panel was
            // disposed in between.
            if (isDisposed) return@post
            val hud = UiOptions.hud
            val visible = collapsed
            if (hud.isVisible != visible) {
                hud.isVisible = visible
                if (visible) {
                    AppOptions.setHudShown(true)
                } else {
                    AppOptions.setHudHidden(true)
                    // Only a hide while the view is in mode 1 and the hint has not been shown
                    // starts the guide task at index 1.
                    if (screen.view.mode == 1 && !AppOptions.isHudHintShown()) {
                        screen.window.getGuideController().let { it.startGuide(tutorial.GuideTask(it).also { g -> g.index = 1; g.autoLaunch = true }) }
                    }
                }
            }
        }

        dragging = false

        hudUpdatedEvent.dispatch(null)
    }

    init {
        this.isInteractive = true

        // Vertical, two one-cell pages of 400 each, no elasticity and no auto-snap, so the panel
        // stops only where a scroll call or the gesture leaves it.
        this.swipeController = ScrollPanel(this).also {
            it.setOrientation(1)
            it.getOnDragStart().add(dragEndListener)
            it.onPositionChanged.add(positionListener)
            it.getOnMotionEnd().add(stateListener)

            it.pageSize = 1
            it.setItemCount(2)
            it.setCellSize(400f)
            it.setEndOffset(0f)
            it.setElasticity(0.0f)
            it.setFlickDelay(200)
            it.setAutoSnap(false)
        }
    }

    override fun doDispose() {
        this.onMotion.remove(motionListener)
        swipeController.getOnDragStart().remove(dragEndListener)
        swipeController.onPositionChanged.remove(positionListener)
        swipeController.getOnMotionEnd().remove(stateListener)
        // Detached before super.doDispose so the panel no longer holds this control as content.
        setControllerAttached(false)
        super.doDispose()
    }

    override fun doInit() {
        this.onMotion.add(motionListener)
        // The scroll panel moves the HUD from here on (doDispose detaches it); its listener comes
        // before RsControl's own, which still decides whether a touch goes on.
        setControllerAttached(true)
    }

    val swipeRange: Float
        get() = swipeController.getCellSize()

    val isCollapsed: Boolean
        get() = swipeController.getTopIndex() == 0

    val isDragging: Boolean
        get() = dragging

    /**
     * Accepts only points above swipeRange: with a range of 400, y = 450 misses even inside the
     * bounds.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        return super.hitTest(x, y) && y < swipeRange
    }

    /** Whether the HUD is swiped open (shown). */
    var hudVisible: Boolean
        get() = swipeController.getTopIndex() == 0
        set(value) = setSwipeOpen(value)

    /** The phone screen's overlay layout flag (its debug layout while in the regular window mode). */
    var overlayEnabled = false

    /** The HUD's height over the landscape: how far it swipes away. */
    var contentOffset: Float
        get() = swipeRange
        set(value) = setSwipeRange(value)

    private var explicitSize = false

    /** The screen gives the panel its size (setSize) instead of its content; kept as the screen sets it. */
    fun setExplicitSize(value: Boolean) {
        explicitSize = value
    }

    fun resetSwipe() {
        this.swipeController.scrollToPage(0)
    }

    fun setSwipeOpen(open: Boolean) {
        // Open maps to page 0 and closed to page 1, with blockRight set as stateListener sets it.
        swipeController.setTopIndex(if (!open) 1 else 0)
        swipeController.blockRight = open
    }

    fun setSwipeRange(value: Float) {
        // Same size returns early so the top position is not re-applied needlessly; otherwise
        // updateTopPosition re-places the current page for the new cell size.
        if (swipeController.getCellSize() == value) return
        swipeController.setCellSize(value)
        swipeController.updateTopPosition()
    }

    fun animateVisibility(visible: Boolean) {
        val screenZoom = requireStage().buffers.scale
        // A second call while an animation runs is ignored until the one-shot motion-end listener
        // clears hiding and applies the final visibility.
        if (hiding) return
        hiding = true
        swipeController.getOnMotionEnd().once(object : ChangeListener<Any?> {
            override fun onEvent(e: Any?) {
                hiding = false
                isVisible = visible
            }
        })
        if (visible) {
            // Made visible before scrolling so the slide back to the current page can be seen.
            isVisible = true
            swipeController.scrollToPage(swipeController.getTopIndex())
        } else {
            // Scrolls past the top by 340 times the stage buffer scale.
            swipeController.scrollTo(-340 * screenZoom)
        }
    }

    fun setControllerAttached(attached: Boolean) {
        if (controllerAttached == attached) return
        controllerAttached = attached
        if (attached) {
            swipeController.setContent(this)
        } else {
            swipeController.clearContent()
        }
    }
}
