/*
 * A control that hosts one optional content child, sizes itself from that child plus padding, and
 * keeps a skin drawn behind it. Setting content, padding or skins calls scheduleUpdate, which
 * onRedraw later answers by sizing the content, choosing the skin through chooseSkin and
 * updateSkin, and stretching that skin to the container's size. The skinInvalid flag is shared by
 * the setters, the skin getter and onRedraw, so skin selection happens once, at the next read or
 * redraw. The layouting flag stops content changes made during onRedraw from scheduling another
 * pass.
 */
package rs.lib.mp.ui

import app.ui.control.BooleanListener
import app.ui.control.HighlightWidget
import app.ui.control.ObservableInt
import app.ui.control.RsControl
import app.track.UiBox
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

open class SkinnedContainer(content: RsControl?) : RsControl() {

    private var layouting = false

    var content: RsControl? = null
        set(value) {
            if (field === value) return
            // The old content's listener and node are detached before the new one is attached, so
            // only the current content can trigger relayout.
            field?.let {
                it.changeEvent.remove(contentListener)
                removeChild(it)
            }
            field = value
            value?.let {
                addChild(it)
                it.changeEvent.add(contentListener)
            }
            scheduleUpdate()
        }

    var clipBounds: ObservableInt? = null
        set(value) {
            if (field === value) return
            field?.let {
                it.changed?.remove(clipListener)
            }
            field = value
            // A newly attached bounds object is applied at once; assigning null leaves the
            // highlight styles as they were last set.
            value?.let {
                it.changed.add(clipListener)
                updateClip()
            }
        }

    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            skinInvalid = true
            scheduleUpdate()
        }

    var selectedSkin: DisplayObject? = null
        set(value) {
            // Unlike defaultSkin, this setter has no identity check, so assigning the same skin
            // again still invalidates it.
            field = value
            skinInvalid = true
            scheduleUpdate()
        }

    var paddingTop = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var paddingBottom = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var paddingLeft = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var paddingRight = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    /**
     * Set by the skin setters and invalidateSkin, and cleared only by updateSkin, which reads it
     * lazily.
     */
    private var skinInvalid = false

    private var pressed = false

    private var currentSkin: DisplayObject? = null
    private var pressedSkin: DisplayObject? = null

    // Changes caused by our own layout pass are ignored
    private val contentListener = ChangeListener<Any?> {
        if (!layouting) scheduleUpdate()
    }

    private val clipListener = ChangeListener<Any?> { updateClip() }

    private var className: String = "RsSkinnedContainer"


    /**
     * Runs after contentListener is initialised, so the content setter can register it.
     */
    init {
        this.content = content
    }

    /**
     * Called during layout when there is no content.
     */
    protected open fun createSkin() {
    }

    /**
     * By default choose order is:
     * if selected and selected skin exists, then selectedSkin
     * else if pressed and pressedSkin exists then pressedSkin
     * else defaultSkin
     */
    protected open fun chooseSkin(): DisplayObject? {
        // pressedSkin applies only while pressed, and selectedSkin, when set, wins whenever
        // isInteractiveFlag() is true, regardless of pressed.
        var skin = defaultSkin
        if (pressed && pressedSkin != null) skin = pressedSkin
        if (isInteractiveFlag() && selectedSkin != null) {
            return selectedSkin
        }
        return skin
    }

    open fun setPressed(pressed: Boolean) {
        if (this.pressed == pressed) return
        this.pressed = pressed
        (currentSkin as? BooleanListener)?.let {
            it.setPressed(pressed)
        }
        invalidateSkin()
    }

    open fun isPressed() = pressed

    val skin: DisplayObject?
        get() {
            // Reading the skin forces a pending selection, so callers never see a stale skin.
            if (skinInvalid) {
                updateSkin()
            }
            return currentSkin
        }

    fun setStartPadding(value: Float) {
        // With touch enabled and a right-to-left locale, the start side is the right edge.
        if (touchEnabled && Localizer.isRtl) {
            paddingRight = value
        } else paddingLeft = value
    }

    /** Takes the skin the skin registry gives the container (as a control's initialize()). */
    fun setup() = initialize()

    fun invalidateSkin() {
        skinInvalid = true
        scheduleUpdate()
    }

    val isSkinInvalid: Boolean
        get() = skinInvalid

    protected fun updateSkin() {
        skinInvalid = false
        val newSkin = chooseSkin()
        val oldSkin = currentSkin
        // When the same skin is chosen again, nothing is re-added, so its child position is kept.
        if (oldSkin === newSkin) return
        if (oldSkin != null) removeChild(oldSkin)
        currentSkin = newSkin
        (newSkin as? BooleanListener)?.let {
            it.setPressed(pressed)
        }
        if (newSkin != null) {
            // Index 0 keeps the skin behind the content.
            addChildAt(newSkin, 0)
        }
    }

    private fun updateClip() {
        val clipBounds = clipBounds ?: return
        (defaultSkin as? HighlightWidget)?.let {
            // A zero normal alpha override makes this a no-op; a bounds value of -1 means no
            // clipping, so styles are re-enabled.
            if (it.getNormalAlphaOverride() == 0f) return
            it.setStylesDisabled(clipBounds.value != -1 && _worldTransform[5] + height > clipBounds.value)
        }
    }

    override fun onRedraw() {
        // Example: explicitWidth 200 with 8 padding on each side gives the content 184; if it
        // keeps 184, the container becomes 184 + 16 = 200. With NaN, the content sizes itself and
        // the container grows to fit it plus padding.
        layouting = true
        var contentWidth = if (explicitWidth.isNaN()) Float.NaN else explicitWidth
        val contentHeight = if (explicitHeight.isNaN()) Float.NaN else explicitHeight

        var height = Float.NaN
        val content = content
        if (content != null) {
            if (!contentWidth.isNaN()) {
                content.width = contentWidth - (paddingLeft + paddingRight)
            }
            if (!contentHeight.isNaN()) {
                content.height = contentHeight - (paddingTop + paddingBottom)
            }
            content.validate()
            content.x = paddingLeft
            content.y = paddingTop
            contentWidth = content.width + paddingLeft + paddingRight
            height = content.height + paddingTop + paddingBottom
            applySize(contentWidth, height, false)
        } else {
            createSkin()
        }
        // The skin is chosen after applySize, so it is sized to the final width and height below.
        if (skinInvalid) updateSkin()
        // In right-to-left touch mode, the skin is shifted left by the measured content width.
        val skinLeft = if (touchEnabled && Localizer.isRtl) -contentWidth else 0f
        currentSkin?.let {
            it.x = skinLeft
            DisplayUtil.setSize(it, this.width, this.height)
            if (it is UiBox) {
                it.validate()
            }
        }
        layouting = false
    }

    override val skinName: String
        get() = className

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateClip()
    }

    /**
     * The content is scheduled too, so a padding or skin change also relayouts the child.
     */
    override fun scheduleUpdate() {
        super.scheduleUpdate()
        content?.scheduleUpdate()
    }

    override fun invalidateChildren() {
        super.invalidateChildren()
        // Invalidating children also forces the skin to be re-chosen.
        invalidateSkin()
    }

    protected constructor() : this(null)

    companion object
}
