/*
 * Abstract control that lays out a horizontal container inside a ScrollPanel and takes text color
 * and alpha from the stage buffers. The panel's content is attached only while the view has a
 * parent and the world is enabled. Stage add and remove subscribe to and unsubscribe from buffer
 * changes and recheck the attachment. Subclasses supply placement, text field, color reaction and
 * layout.
 */
package moment

import app.ui.control.RsControl
import app.ui.control.ScrollPanel
import app.indicators.TimeLabel
import app.geometry3.HorizontalLayout
import app.moment.ModelChangeSet
import overlay.Overlay
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.LayoutContainer
import text.TextField

abstract class MomentView(momentModel: ModelChangeSet) : RsControl() {
    /**
     * Can be NaN when the buffer value is NaN.
     */
    var textAlpha: Float = 0f
        private set

    @JvmField
    var momentModel: ModelChangeSet = momentModel

    @JvmField
    protected var items: MutableList<Any> = ArrayList()

    @JvmField
    var frontLayer: DisplayObjectContainer? = null

    private var isWorldEnabledFlag = EventDispatcher<Boolean>()

    @JvmField
    var isVisibleFlag = EventDispatcher<Boolean>()

    /**
     * Built over this view and disposed only once doInit has run.
     */
    val displayManager = ScrollPanel(this)

    protected lateinit var scrolledContainer: LayoutContainer

    @JvmField
    protected var horizontalScrolled: Boolean = false

    @JvmField
    var active: Boolean = true

    @JvmField
    protected var sharedRect = Rectangle()
    @JvmField
    protected var spacing: Int = 5

    var textColor: Int = 0xffffff
        private set

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            // Repeated values are ignored; otherwise the attachment is rechecked and, while on a
            // stage, alpha and layout are redone so the halving follows the new state.
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            updateWorldAttachment()
            if (stage != null) refreshAll()
        }

    override fun doDispose() {
        if (isInitialized) {
            displayManager.dispose()
        }
    }

    override fun doInit() {
        isInteractive = true

        this.scrolledContainer = LayoutContainer(HorizontalLayout())
        this.scrolledContainer.name = "container"
        this.scrolledContainer.autoLayout = false

        this.displayManager.mouseEnabled = true
        this.displayManager.blockDown = true

        // Child order is front layer, then the scrolled container, then the overlay.
        val frontLayer = frontLayer
        if (frontLayer != null) {
            addChild(frontLayer)
        }
        this.addChild(this.scrolledContainer)
        // Reading overlay here creates it; the isOverlayEnabled setter later adds or removes it.
        if (isOverlayEnabled) {
            addChild(overlay)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Values are read before subscribing so they are present at once.
        updateColorAlpha()
        requireStage().buffers.changeEvent.add(this.colorAlphaListener)
        updateWorldAttachment()
    }

    private fun updateWorldAttachment() {
        val needAttach = parent != null && isWorldEnabled
        val answer = displayManager.hasMotionListener()
        // Whether the panel has a motion listener serves as the current attachment state, so
        // matching calls return early; for example, with a parent but the world disabled and a
        // listener present, the content is cleared.
        if (answer == needAttach) return
        if (needAttach) this.displayManager.setContent(this)
        else this.displayManager.clearContent()
    }

    override fun doStageRemoved() {
        requireStage().buffers.changeEvent.remove(this.colorAlphaListener)
        updateWorldAttachment()

        super.doStageRemoved()
    }

    private val colorAlphaListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            updateColorAlpha()
            onColorTransform()
        }
    }

    /**
     * toInt truncates, so a position of 12.9 reads as 12.
     */
    val scrollPosition: Int
        get() = displayManager.getPosition().toInt()

    override fun shouldHandleMotion(e: PointerEvent): Boolean {
        // Motion is handled only when the base check accepts it and the panel is not being
        // dragged.
        return if (super.shouldHandleMotion(e)) !displayManager.isDragging() else false
    }

    fun getPlacement(): TimeLabel? {
        return createPlacement()
    }

    /** How many pages the view holds. */
    fun getItemCount(): Int = items.size

    /**
     * Each call builds a new field through createLayout; nothing is cached.
     */
    fun getTextField(): TextField? {
        return createLayout()
    }

    /**
     * Reads color and alpha on changes. See [colorAlphaListener]
     */
    private fun updateColorAlpha() {
        // Needs a stage; callers are the stage-added hook, the buffer listener and refreshAll,
        // which the world-enabled setter only calls when a stage exists.
        val current = requireStage().buffers
        this@MomentView.textColor = current.getInt("color")
        val alpha = current.getFloat("alpha")
        // alpha is halved while the world is disabled
        this@MomentView.textAlpha = if (!alpha.isNaN() && !isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Refresh the whole label.
     */
    protected fun refreshAll() {
        updateColorAlpha()
        // doLayout runs after colors so the layout sees current values.
        doLayout()
    }

    var isOverlayEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // Adds the overlay to this view or takes it out.
            DisplayUtil.nestChild(this, overlay, value)
        }

    val overlay: Overlay by lazy { Overlay() }

    private var expanded = false

    /** The HUD shows the folder closed while it is shown; no file shows what the view changes for it. */
    fun setExpanded(value: Boolean) {
        expanded = value
    }

    protected abstract fun createPlacement(): TimeLabel?

    protected abstract fun createLayout(): TextField?

    protected abstract fun onColorTransform()

    abstract fun doLayout()
}
