/*
 * AppDisplay shows one of two views, a full MomentView or a compact TemperatureIndicator, over a
 * highlight skin drawn behind it. onRedraw places the active view and fits the skin to it. Pointer
 * events set a pressed state and fire clickEvent. Mode changes can be animated in three steps:
 * arrange() sets up the skin and text-field transitions, setProgress() moves them and crossfades
 * the two views, and restore() puts the text field back and returns to regular layout. An optional
 * clip source turns skin clipping on when the control reaches past its value.
 */
package moment

import config.FeatureFlags
import app.indicators.TemperatureIndicator
import app.geometry.Vec2
import app.scaling.AlphaWrapper
import app.scaling.PointTransition
import app.scaling.RectTransition
import app.track.UiBox as RsBox
import app.ui.control.HighlightWidget
import app.ui.control.ObservableInt
import app.ui.control.RsControl
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent

class AppDisplay(private val fullView: MomentView, private val miniView: TemperatureIndicator) : RsControl() {
    /**
     * Must be assigned before doInit, which puts it at index 0 and builds skinRectangleTransition
     * from its wrappers; onRedraw also casts it to RsBox.
     */
    lateinit var skin: HighlightWidget
    /**
     * Currently active view: fullView or miniView
     */
    lateinit var view: RsControl
    /**
     * True from an unconsumed down event until an up, a drag or a multi-pointer event; together
     * with isHit it drives the skin's pressed look.
     */
    private var pressed = false
    /**
     * Set while onRedraw runs, so change events from the view resizing itself do not trigger
     * another invalidate through stageListener.
     */
    private var layingOut = false
    /**
     * In the non-responsive layout this is the gap from the right edge; in the responsive full
     * layout it is kept on both sides.
     */
    private var margin = 0

    /**
     * A value of -1 turns clipping off; any other value is compared with the control's bottom in
     * updateClip.
     */
    private var clipSource: ObservableInt? = null
    private val fullAlpha: AlphaWrapper
    private val miniAlpha: AlphaWrapper
    /**
     * Fires when the item is clicked
     */
    @JvmField
    var clickEvent = EventDispatcher<Any?>()

    /**
     * Created in doInit, so calling arrange or setProgress before doInit throws an
     * uninitialized-property error.
     */
    private lateinit var skinRectangleTransition: RectTransition

    /**
     * Temporary animation for the element position change
     */
    private var positionTransition: PointTransition? = null
    /**
     * The container the full view's text field was taken from while animating; restoreLayout adds
     * the field back to it.
     */
    private var originalParent: RsControl? = null
    private var layoutPending = false
    private var fullMode: Boolean = false
    /**
     * Fired after every call to setFullMode that really changes the mode.
     */
    private var changeEvent3 = EventDispatcher<Any?>()

    private var folderName = "InspectorFolder"

    /**
     * view layout mode
     * 1 : regular layout
     * 2 : transition layout applied by arrange()
     */
    private var layoutMode = 1

    /**
     * Both wrappers map a progress of 0..1 onto an alpha of 0..1 for their view.
     */
    init {
        name = "InspectorFolder"
        fullAlpha = AlphaWrapper(fullView.alphaWrapper)
        fullAlpha.start = 0f
        fullAlpha.end = 1f
        miniAlpha = AlphaWrapper(miniView.alphaWrapper)
        miniAlpha.start = 0f
        miniAlpha.end = 1f
        isInteractive = true
    }

    /**
     * Listeners are removed first; check throws IllegalStateException if some other parent has
     * taken over fullView.
     */
    override fun doDispose() {
        this.onMotion.remove(motionListener)
        clipSource?.changed?.remove(clipListener)
        if (!fullView.isDisposed) {
            check(fullView.parent == null || fullView.parent == this)
            fullView.dispose()
        }
        if (!miniView.isDisposed) {
            miniView.dispose()
        }
    }

    override fun doInit() {
        // Index 0 keeps the skin behind the view that doStageAdded adds later.
        addChildAt(skin, 0)
        skinRectangleTransition = RectTransition(skin.xWrapper, skin.yWrapper, skin.getWidthProperty(), skin.getHeightProperty())
        isDraggable = true
        this.onMotion.add(motionListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The view is picked on each stage add; removing the listener before adding it keeps it
        // from being registered twice.
        view = if (fullMode) fullView else miniView
        addChild(view)
        view.changeEvent.remove(stageListener)
        view.changeEvent.add(stageListener)
    }

    override fun doStageRemoved() {
        // The view may have been moved elsewhere, so it is removed only if this control still owns
        // it.
        if (view.parent === this) {
            removeChild(view)
        }
        view.changeEvent.remove(stageListener)
        super.doStageRemoved()
    }

    /**
     * Dragging the item releases the pressed state.
     */
    override fun dragged() {
        super.dragged()
        collapse()
    }

    /**
     * Releases the pressed state
     */
    fun collapse() {
        setPressed(false)
    }

    fun restore() {
        restoreLayout()
    }

    /** Whether the shots show the inspector's labels (ShotController); read by nothing. */
    private var labelsShown = false

    fun setShowLabels(value: Boolean) {
        labelsShown = value
    }

    fun getFullView(): MomentView = fullView

    fun getMiniView(): TemperatureIndicator = miniView

    /**
     * Only the active view's area counts as a hit, not the margin or the skin; the point is moved
     * into the view's coordinates first.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        return view.hitTest(x - view.x, y - view.y)
    }

    /** Fires on a tap on the folder. */
    val onTap get() = clickEvent

    /** The folder shows the full inspector. */
    fun isOpen(): Boolean = getFullMode()

    fun getFullMode(): Boolean {
        return fullMode
    }

    /**
     * With width 400 and margin 8, a non-responsive full view 300 wide gets x = 400 - 300 - 8 =
     * 92; in responsive mode it gets x = 8 and w = 384. In mini mode the view keeps its own width
     * and is aligned to the right the same way.
     */
    override fun onRedraw() {
        if (stage == null) return
        layingOut = true
        val w: Int
        var x: Int
        if (fullMode) {
            x = margin
            if (!FeatureFlags.isResponsive) {
                view.validate()
                w = view.width.toInt()
                x = (width - w - margin).toInt()
            } else {
                w = width.toInt() - margin * 2
                view.validate()
            }
            view.width = w.toFloat()
        } else {
            view.validate()
            x = (width - view.width - margin).toInt()
            w = view.width.toInt()
        }

        val h = view.height.toInt()

        // In layout mode 2, set by arrange, the view and skin positions are skipped so the running
        // transitions are not overwritten.
        if (layoutMode == 1) {
            view.x = x.toFloat()
            view.y = 0f

            skin.setBounds(x.toFloat(), 0f, w.toFloat(), h.toFloat())
            (skin as RsBox).validate()
        }

        // The control keeps its own width, and its height follows the view's height.
        applySize(width, h.toFloat(), false)

        layingOut = false
        layoutPending = false
        updateClip()
    }

    override val skinName: String get() {
        return folderName
    }

    /**
     * updateClip runs only on stage, because it reads the world transform.
     */
    fun setClipSource(o: ObservableInt?) {
        if (clipSource != o) {
            clipSource?.changed?.remove(clipListener)
            clipSource = o
            clipSource?.changed?.add(clipListener)
            if (stage != null) {
                updateClip()
            }
        }
    }

    /**
     * Before view is initialized, that is before the first stage add, only the flag changes and
     * doStageAdded picks the view. After that, the old view is hidden, the new one is shown at
     * full alpha, and stageListener moves over to it.
     */
    fun setFullMode(value: Boolean) {
        if (fullMode == value) return
        fullMode = value
        val newView: RsControl = if (fullMode) fullView else miniView

        fullView.isInteractive = fullMode

        if (this::view.isInitialized && view !== newView) {
            newView.changeEvent.remove(stageListener)
            view.isVisible = false
            if (newView.parent !== this) {
                addChild(newView)
            }
            newView.isVisible = true
            newView.alpha = 1f
            view = newView
            view.changeEvent.add(stageListener)
        }

        // The parent is also invalidated because the height may change along with the view.
        invalidate()
        (parent as? RsControl)?.invalidate()

        changeEvent3.dispatch(null)
    }

    /**
     * Clipping depends on the world y position, so it is recomputed whenever the transform
     * changes.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateClip()
    }

    fun setMargin(margin: Int) {
        if (this.margin == margin) return
        this.margin = margin
        invalidate()
    }

    fun arrange(toFullMode: Boolean) {
        // Interaction stays off for the whole animation; only restoreLayout turns it back on.
        fullView.isInteractive = false
        if (toFullMode) {
            layoutFull()
        }
        else {
            applyMiniLayout()
        }
    }

    /**
     * @param alpha from 0,0 for minimalistic mode, to 1,0 for full mode
     */
    fun setProgress(alpha: Float) {
        // fullAlpha fades in only over the last 0.0625 of progress, so 0.96875 gives (0.96875 -
        // 0.9375) / 0.0625 = 0.5. miniAlpha fades out over the first 0.125, so 0.0625 gives (0.125
        // - 0.0625) / 0.125 = 0.5.
        fullAlpha.setTransformed(Math.max(0f, (alpha - (1 - 0.0625f))) / 0.0625f)
        miniAlpha.setTransformed(Math.min(1f, Math.max(0f, (-alpha + 0.125f) / 0.125f)))
        // The direction of the transitions flips depending on whether fullMode is already set.
        skinRectangleTransition.setTransformed(if (fullMode) 1 - alpha else alpha)
        positionTransition?.setTransformed(if (fullMode) 1 - alpha else alpha)
    }

    private fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        updateHit()
    }

    private fun hasItems(): Boolean {
        return fullView.getItemCount() > 0
    }

    fun invalidateLayout() {
        layoutPending = true
    }

    private fun restoreLayout() {
        if (positionTransition != null) {
            // A non-null positionTransition means arrange moved the text field into this control,
            // so it goes back to its original parent at (0, 0).
            val canvas = checkNotNull(fullView.getTextField())
            miniView.txt.isVisible = true
            canvas.x = 0f
            canvas.y = 0f
            val p = originalParent ?: error("Required value was null.")
            p.addChild(canvas)
            p.invalidate()
            p.validate()
        }
        fullView.isInteractive = true
        fullView.invalidate()
        fullView.validate()
        // The view of the inactive mode is hidden, and layoutMode 1 lets onRedraw position views
        // again.
        if (fullMode) {
            fullView.alpha = 1f
            miniView.isVisible = false
        } else {
            miniView.alpha = 1f
            fullView.isVisible = false
        }
        layoutMode = 1
    }


    /**
     * Apply custom mini-only layout
     */
    private fun applyMiniLayout() {
        layoutMode = 2

        val t = miniView

        if (t.parent !== this) {
            addChild(t)
        }
        t.isVisible = true

        t.validate()

        // Uses the same right alignment as the mini branch of onRedraw, so the skin ends where the
        // next regular layout will put it.
        val x = (width - t.width - margin).toInt()
        val w = t.width.toInt()
        val h = t.height.toInt()

        t.x = x.toFloat()
        t.y = 0f

        // The skin animates from its current bounds to the mini view's bounds.
        skinRectangleTransition.setStart(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setEnd(x.toFloat(), 0f, w.toFloat(), h.toFloat())

        // With no items in the full view, its text field is moved into this control at the same
        // screen spot and animated onto the mini indicator. The indicator's own text is hidden so
        // only one copy shows.
        if (!hasItems()) {
            val panel = checkNotNull(fullView.getTextField())
            val indicator = miniView.txt
            indicator.isVisible = false

            // move the panel into this container, keeping its position on screen
            val p = Vec2(0f, 0f)
            // Converting through global coordinates gives the panel's origin in this control's
            // coordinate space.
            panel.localToGlobal(p, p) // to global
            globalToLocal(p, p) // local top left corner
            panel.x = p.data[0]
            panel.y = p.data[1]

            val originalParent = panel.parent as RsControl
            originalParent.removeChild(panel)
            this.originalParent = originalParent
            addChild(panel)


            // The vector is reset and reused to find the indicator's origin the same way.
            p.data[0] = 0f
            p.data[1] = 0f
            indicator.localToGlobal(p, p) // to global
            globalToLocal(p, p) // local top left corner

            // An existing transition is reused, and only its start and end points are replaced.
            val t2 = positionTransition ?: PointTransition(panel.xWrapper, panel.yWrapper).also {
                positionTransition = it
            }
            t2.setStart(panel.x, panel.y)
            t2.setEnd(p.data[0], p.data[1])
        }
        else {
            positionTransition = null
        }
        // Both views stay visible, the full one at alpha 1 and the mini one at 0, and setProgress
        // crossfades them.
        fullView.isVisible = true
        fullView.alpha = 1f
        miniView.alpha = 0f
        invalidate()
    }

    /**
     * Apply custom full view layout on folder layout
     */
    private fun layoutFull() {
        // This mirrors applyMiniLayout: the text field starts at the mini indicator's spot and
        // ends at its own place in the full view.
        layoutMode = 2

        val panel = fullView

        if (panel.parent !== this) {
            addChild(panel)
        }

        panel.isVisible = true

        val w: Int
        val x: Int
        if (!FeatureFlags.isResponsive) {
            panel.validate()
            w = panel.width.toInt()
            x = (width - w - margin).toInt()
        } else {
            x = margin
            w = width.toInt() - margin * 2
            panel.validate()
        }
        panel.x = x.toFloat()
        panel.width = w.toFloat()
        panel.validate()
        val h = panel.height.toInt()

        skinRectangleTransition.setStart(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setEnd(x.toFloat(), 0f, w.toFloat(), h.toFloat())

        val t = checkNotNull(panel.getTextField())
        val indicator = miniView.txt
        if (!hasItems()) {
            val t2 = Vec2(0f, 0f)
            t.localToGlobal(t2, t2) // to global
            globalToLocal(t2, t2) // local top left corner
            val x2 = t2.data[0]
            val y2 = t2.data[1]
            originalParent = t.parent as RsControl
            originalParent!!.removeChild(t)
            addChild(t)
            t2.data[0] = 0f
            t2.data[1] = 0f
            indicator.localToGlobal(t2, t2) // to global
            globalToLocal(t2, t2) // local top left corner

            t.x = t2.data[0]
            t.y = t2.data[1]
            val t3 = positionTransition ?: PointTransition(t.xWrapper, t.yWrapper).also {
                positionTransition = it
            }
            t3.setStart(t.x, t.y)
            t3.setEnd(x2, y2)

            indicator.isVisible = false

        }
        else {
            positionTransition = null
        }
        // The full view starts transparent, and setProgress fades it in.
        panel.alpha = 0f
        invalidate()
    }

    /**
     * Events already consumed by another handler do not start a press.
     */
    private fun onDown(k: PointerEvent) {
        if (!k.consumed) {
            setPressed(true)
        }
    }
    private fun onUp(k: PointerEvent) {
        // A click needs the press to have started here and the pointer to still be over the
        // control; button 3 never fires clickEvent.
        if (pressed && isHit && !k.consumed) {
            if (k.getButton() != 3) {
                clickEvent.dispatch(null)
            }
        }
        setPressed(false)
    }
    private fun onMove(k: PointerEvent) {
        updateHit()
    }

    /**
     * With a clip value of 500, world-transform element 5 at 450 and a height of 80, 530 > 500
     * turns clipping on.
     */
    private fun updateClip() {
        val o = clipSource
        var z = false
        if (o != null && o.getValue() != -1) {
            z = _worldTransform[5] + height > o.getValue()
        }
        skin.setClipEnabled(z)

    }

    private fun updateHit() {
        val z = pressed && isHit
        skin.setPressed(z)

    }
    /**
     * Any change in the active view outside onRedraw schedules a new layout.
     */
    private val stageListener: ChangeListener<Event> = object: ChangeListener<Event> {
        override fun onEvent(value: Event) {
            if (!layingOut) {
                invalidate()
            }
        }
    }
    private val motionListener = object: ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            // A second pointer cancels a press and consumes the event, so no click follows.
            if (value.getPointerCount() > 1) {
                if (pressed) {
                    setPressed(false)
                    value.consumed = true
                }
            }
            else if (value.isDownAction) onDown(value)
            else if (value.isMoveAction) onMove(value)
            else if (value.isUpAction) onUp(value)
        }
    }
    private val clipListener: ChangeListener<Any?> = object: ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateClip()
        }
    }

    companion object
}
