/*
 * A pressable control made of up to four layers: a background skin chosen by press and hover
 * state, an optional content sprite (the icon) in its own container, an optional text label, and
 * an optional overlay. Most setters only record a dirty flag and call scheduleUpdate. onRedraw
 * then swaps the background, rebuilds the content sprite, measures, and places the sprite and
 * label by alignment, padding and RTL direction. Pointer input reaches myMotionHandler only while
 * the button is on stage, and a release inside the hit area ends in the clicked event. Tint and
 * alpha come from the stage's buffers under colorKey and alphaKey, and a change listener keeps
 * them current.
 */
package app.ui.control

import android.view.MotionEvent
import i18n.Localizer
import app.util.MathUtil
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import app.actor.FontStyle
import text.LabelFactory
import text.TextField
import rs.lib.mp.gl.ui.AlphaSkin
import kotlin.math.floor

open class RsButton : RsControl() {
    /**
     * Dispatched after a release inside the hit area that is not a cancel, and also on key
     * activation.
     */
    @JvmField
    var clicked = EventDispatcher<RsButton>()
    /**
     * Dispatched only when setPressed actually changes the toggle state.
     */
    @JvmField
    var toggled = EventDispatcher<RsButton>()
    /**
     * Dispatched on each real transition between STATE_DEFAULT and STATE_DOWN.
     */
    @JvmField
    var stateChanged = EventDispatcher<RsButton>()
    private var label: TextField? = null
    /**
     * Off stage the text is only stored, because ensureLabel needs fontStyle; doStageAdded creates
     * the label and applies the text later.
     */
    var labelText: String? = null
        set(value) {
            if (field === value) return
            field = value
            var textLabel: TextField? = label
            if (textLabel == null && stage != null) {
                textLabel = ensureLabel()
            }
            if (textLabel != null) {
                textLabel.setText(labelText ?: "")
            }
            scheduleUpdate()
        }
    /**
     * When true, measure leaves out the content sprite's width, height and label gap.
     */
    var layoutLocked = false
    /**
     * Read by onRedraw: needsLayout triggers updateSkinLayout, and needsSkinUpdate triggers
     * updateContentSkin.
     */
    private var needsLayout = false
    private var needsSkinUpdate = false
    private var toggleMode = false
    /**
     * The toggle (checked) state, separate from the pointer state in `state`; it decides whether
     * the overlay is attached.
     */
    private var pressed = false
    private var flipped = false
    /**
     * The background currently attached at child index 0, so it sits behind every other layer.
     */
    private var currentSkin: DisplayObject? = null
    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            needsLayout = true
            scheduleUpdate()
        }
    private var downSkin: DisplayObject? = null
    /**
     * While isInteractiveFlag() is true, this replaces whichever background the press state would
     * pick.
     */
    var hoverSkin: DisplayObject? = null
        set(value) {
            if (field == value) return
            field = value
            needsLayout = true
            scheduleUpdate()
        }
    private var overlay: DisplayObject? = null
    private var rotateOnPress = false
    lateinit var fontStyle: FontStyle
    /**
     * The setter flags a rebuild even when the same sprite is assigned again.
     */
    var skin: TextureSprite? = null
        set(value) {
            field = value
            needsSkinUpdate = true
            scheduleUpdate()
        }
    private var contentSkin: TextureSprite? = null
    private var skinContainer: DisplayObjectContainer? = null
    var labelGap = 0f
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
    var paddingTop = 0f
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
    var paddingBottom = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }
    /**
     * Each non-null assignment here or to colorKey adds one to tickerUsers, and each null
     * assignment subtracts one.
     */
    var alphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            updateTickerRegistration(value)
        }
    var colorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            updateTickerRegistration(value)
        }
    private var tickerUsers = 0
    /**
     * Observable limit that updateAlphaVisibility compares against the button's world position; a
     * value of -1 means no limit.
     */
    private var pressArea: ObservableInt? = null
    private var buttonSkinName = "RsButton"

    /**
     * Mouse pressed state.
     */
    private var state = STATE_DEFAULT
    private val myMonitorHandler = ChangeListener<Any?> { applyStyles() }
    private val myLabelChangeHandler = ChangeListener<Any?> { updateAlphaVisibility() }

    // Label position without a skin: 1 centered, 2 at the right edge, otherwise after the left padding
    @JvmField
    var labelAlign = 1

    // Skin position: 0 before the label (mirrored for RTL), 1 centered, 2 after the label
    private var skinAlign = 1
    /**
     * -1 means unset. A set value wins over the colorKey buffer value in updateSkinColors.
     */
    var skinColor = -1
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }
    /**
     * NaN means unset; otherwise it wins over the alphaKey buffer value.
     */
    private var skinAlpha = Float.NaN
    private var skinVisible = true
    /**
     * Ignores input while disabled. An action index above 1 cancels both the event and any press
     * in progress.
     */
    private val myMotionHandler = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!isWorldEnabled) {
                return
            }
            if (value.getActionIndex() > 1) {
                value.setCancelled(true)
                cancelPress()
                return
            }
            if (value.isDownAction) {
                value.consumed = true
                onPress(value)
                return
            }
            // Moves only refresh the pressed look, so it follows whether the pointer is still over
            // the button.
            if (value.isMoveAction) {
                refreshPressable()
                return
            }
            if (value.isUpAction && state == STATE_DOWN) {
                onRelease(value)
                return
            }
        }
    }

    /**
     * Interactivity and input are on from construction, so the control receives pointer events
     * once it is on stage.
     */
    init {
        isInteractive = true
        inputEnabled = true
    }

    /**
     * Repeated states are no-ops, so stateChanged fires only on transitions. The skin's pressed
     * look is updated before listeners are told.
     */
    private fun changeState(i1: Int) {
        if (state == i1) {
            return
        }
        state = i1
        needsLayout = true
        updatePressable()
        stateChanged.dispatch(this)
        scheduleUpdate()
    }

    /**
     * Detaches the old content sprite and adopts the current skin with the stored flipped and
     * visible settings. The container is created on first use and then reused. With a null skin
     * the container stays but is left empty.
     */
    private fun updateContentSkin() {
        needsSkinUpdate = false
        val newSkin: TextureSprite? = skin
        val oldContent: TextureSprite? = contentSkin
        if (oldContent != null) checkNotNull(skinContainer).removeChild(oldContent)
        contentSkin = newSkin
        if (newSkin == null) return
        newSkin.setFlipped(flipped)
        newSkin.isVisible = skinVisible
        var container = skinContainer
        if (container == null) {
            container = DisplayObjectContainer()
            addChild(container)
            skinContainer = container
        }
        container.addChild(newSkin)
        updateSkinColors()
    }

    /**
     * Picks a colour and alpha and applies them. For example, with skinColor -1 and a colorKey
     * buffer holding 0x808080, the tint becomes 0x808080; with skinColor 0xFF0000 the buffer is
     * ignored. The interactive flag forces white at full alpha. When disabled, alpha 0.8 becomes
     * 0.4.
     */
    private fun updateSkinColors() {
        val content = contentSkin
        if (content == null) return
        val stage = stage
        if (stage == null) return
        val manager = stage.buffers
        var color: Int = skinColor
        var alpha: Float = skinAlpha
        val colorKey = colorKey
        if (colorKey != null) {
            val v = manager.requestInt(colorKey)
            if (color == -1 && v != -1) {
                color = v
            }
        }
        val alphaKey = alphaKey
        if (alphaKey != null) {
            val v = manager.requestFloat(alphaKey)
            if (alpha.isNaN() && !v.isNaN()) {
                alpha = v
            }
        }
        if (isInteractiveFlag()) {
            color = 0xFFFFFF
            alpha = 1f
        }
        // The tint goes on the container, while alpha goes on the sprite itself.
        if (color != -1) checkNotNull(skinContainer).setColorLight(color)
        if (!alpha.isNaN()) content.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Unlike the sprite, the label has no explicit override and uses only the buffer values; -1 or
     * NaN leaves that property unchanged.
     */
    private fun updateLabelStyle() {
        if (label == null) return
        val stage = stage
        if (stage == null) return
        val manager = stage.buffers
        var color: Int = manager.requestInt(colorKey)
        var alpha: Float = manager.requestFloat(alphaKey)
        if (isInteractiveFlag()) {
            color = 0xFFFFFF
            alpha = 1f
        }
        val textLabel = checkNotNull(label)
        if (color != -1) textLabel.multColor = color
        if (!alpha.isNaN()) textLabel.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Keeps a running count instead of a flag. The listener is added when the count reaches 1
     * while on stage; if off stage, doStageAdded adds it whenever the count is non-zero.
     */
    private fun updateTickerRegistration(s: String?) {
        tickerUsers += if (s == null) -1 else 1
        val stage = stage
        if (stage == null) return
        val mgr = stage.buffers
        val n = tickerUsers
        if (n == 1 && s != null) {
            mgr.changeEvent.add(myMonitorHandler)
        } else if (n == 0) {
            mgr.changeEvent.remove(myMonitorHandler)
        }
    }

    /**
     * Example: in STATE_DOWN with rotateOnPress false and no downSkin, the choice falls back to
     * defaultSkin. The overlay is added last, so it draws above everything while pressed.
     */
    private fun updateSkinLayout() {
        needsLayout = false
        var skinToShow = if (state == STATE_DOWN && !rotateOnPress) downSkin ?: defaultSkin else defaultSkin
        if (isInteractiveFlag() && hoverSkin != null) skinToShow = hoverSkin
        if (currentSkin != skinToShow) {
            val prev: DisplayObject? = currentSkin
            if (prev != null) {
                removeChild(prev)
            }
            currentSkin = skinToShow
            if (skinToShow != null) {
                addChildAt(skinToShow, 0)
            }
        }
        val overlay = overlay
        if (overlay == null) return
        val visible = overlay.parent != null
        if (visible != pressed) if (pressed) addChild(overlay) else removeChild(overlay)
    }

    /**
     * The order matters: backgrounds and the content sprite must be settled before measure reads
     * their sizes.
     */
    override fun onRedraw() {
        if (childrenDirty || needsLayout) updateSkinLayout()
        if (needsSkinUpdate) updateContentSkin()
        measure()
        val skin = currentSkin
        if (skin != null) {
            DisplayUtil.setSize(skin, contentWidth, contentHeight)
            if (skin is AlphaSkin) {
                skin.validate()
            }
            // Puts the pivot and position at the centre so a rotation of π turns the skin in
            // place. For example, width 41 gives floor(20.5) = 20.
            if (rotateOnPress && state == STATE_DOWN) {
                skin.x = floor(width / 2.0).toFloat()
                skin.y = floor(height / 2.0).toFloat()
                skin.pivotX = floor(width / 2.0).toFloat()
                skin.pivotY = floor(height / 2.0).toFloat()
                skin.rotation = Math.PI.toFloat()
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }
        val overlay = overlay
        if (overlay != null) {
            DisplayUtil.setSize(overlay, contentWidth, contentHeight)
        }
        val textLabel = label
        val localized: Boolean = Localizer.isRtl
        val content = contentSkin
        var u = 0f
        if (content != null) {
            // For LTR the sprite sits at paddingLeft. For RTL it hugs the right edge: width 100,
            // sprite 24 and paddingRight 8 give x = 68.
            if (skinAlign == 0) {
                u = paddingLeft
                if (localized) {
                    u = width - content.width - paddingRight
                }
            } else if (skinAlign == 1) {
                u = width / 2 - content.width / 2
            }
            // Placing the sprite after the label requires a label; checkNotNull throws without
            // one.
            if (skinAlign == 2) {
                u = paddingLeft + checkNotNull(textLabel).width + labelGap
            }
            val v = height / 2 - content.height / 2
            content.x = floor(u.toDouble()).toFloat()
            content.y = floor(v.toDouble()).toFloat()
        }
        if (textLabel == null) return
        if (content != null) {
            if (skinAlign == 0) {
                // The label follows the sprite after the gap, or in RTL sits before it: sprite x
                // 68, gap 4 and label width 30 give 34.
                u = content.x + content.width + labelGap
                if (localized) {
                    u = content.x - labelGap - textLabel.width
                }
            } else if (skinAlign == 2) {
                u = paddingLeft
            }
        } else {
            // With no sprite, labelAlign chooses between centred, flush right and paddingLeft.
            u = paddingLeft
            if (labelAlign == 1) {
                u = width / 2 - textLabel.width / 2
            }
            if (labelAlign == 2) {
                u = width - textLabel.width
            }
        }
        // Centres the label inside the padded height. With contentHeight 40, label 16, paddingTop
        // 4 and paddingBottom 8, this gives 4 + (40 - 16 - 4 - 8) / 2 = 10.
        val v = paddingTop + (contentHeight - textLabel.height - paddingTop - paddingBottom) / 2
        textLabel.x = floor(u.toDouble()).toFloat()
        textLabel.y = floor(v.toDouble()).toFloat()
        updateLabelStyle()
    }

    private fun measure(): Boolean {
        // Both locals are true when the dimension is NOT set explicitly (NaN). When both are set
        // there is nothing to measure and the method returns false.
        val explicitWidth = java.lang.Float.isNaN(this.explicitWidth)
        val explicitHeight = java.lang.Float.isNaN(this.explicitHeight)
        if (!explicitWidth && !explicitHeight) return false
        var u: Float = 0f
        var v: Float = 0f
        val content = contentSkin
        if (content != null && !layoutLocked) {
            // Width adds sprite, gap (only when a label exists), label and horizontal padding. For
            // example, 24 + 4 + 50 + 8 + 8 = 94. Height is the larger of sprite and label plus
            // vertical padding.
            if (explicitWidth) {
                u += content.width
                if (label != null) u += labelGap
            }
            if (explicitHeight) v = content.height
        }
        val textLabel = label
        if (textLabel != null) {
            if (explicitWidth) u += textLabel.width
            if (explicitHeight) v = MathUtil.max(v, textLabel.height)
        }
        u += paddingLeft + paddingRight
        v += paddingTop + paddingBottom
        return applySize(u, v, false)
    }

    /**
     * Hook that runs after any toggle and before clicked is dispatched.
     */
    protected open fun onClick() {}

    private fun cancelPress() {
        if (state != STATE_DOWN) return
        changeState(STATE_DEFAULT)
    }

    private fun onPress(e: PointerEvent?) {
        changeState(STATE_DOWN)
    }

    /**
     * The state is reset first, so stateChanged fires even when the release ends without a click.
     */
    private fun onRelease(e: PointerEvent) {
        if (state != STATE_DOWN) return
        changeState(STATE_DEFAULT)
        // A cancel ends the press without a click, as does a release outside the hit area.
        if (e.action == MotionEvent.ACTION_CANCEL) return
        if (!isHit) return
        e.consumed = true
        // In toggle mode the pressed flip is visible to onClick and to clicked listeners.
        if (toggleMode) setPressed(!pressed)
        onClick()
        clicked.dispatch(this)
    }

    private fun refreshPressable() {
        updatePressable()
    }

    /**
     * Disables the default AlphaSkin's styles once _worldTransform[5] + height passes the limit.
     * It skips skins whose normal alpha override is 0.
     */
    private fun updateAlphaVisibility() {
        val pa = pressArea
        if (pa == null) return
        val skin = defaultSkin as? AlphaSkin ?: return
        if (skin.getNormalAlphaOverride() == 0f) return
        skin.setStylesDisabled(pa.value != -1 && _worldTransform[5] + height > pa.value)
    }

    /**
     * Only skins implementing BooleanListener show pressed feedback. It is true only while down
     * and hit, so dragging off looks released.
     */
    private fun updatePressable() {
        val skin = currentSkin
        if (skin != null && skin is BooleanListener) {
            (skin as BooleanListener).setPressed(state == STATE_DOWN && isHit)
        }
    }

    override val skinName: String
        get() = buttonSkinName

    @JvmName("applyAlphaKey")
    fun setAlphaKey(value: String?) {
        alphaKey = value
    }

    /**
     * Enabling or disabling rebuilds the content sprite, which reapplies the halved or full alpha.
     */
    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (isWorldEnabled == value) return
            super.isWorldEnabled = value
            needsSkinUpdate = true
            scheduleUpdate()
        }

    /**
     * The label is created before applyStyles so it gets styled right away.
     */
    override fun doStageAdded() {
        val m = checkNotNull(stage).buffers
        if (tickerUsers != 0) m.changeEvent.add(myMonitorHandler)
        super.doStageAdded()
        val text = labelText
        if (text != null) ensureLabel().setText(text)
        onMotion.add(myMotionHandler)
        applyStyles()
    }

    /**
     * The listeners are removed before super runs, while stage is still non-null for checkNotNull.
     */
    override fun doStageRemoved() {
        val m = checkNotNull(stage).buffers
        if (tickerUsers != 0) m.changeEvent.remove(myMonitorHandler)
        onMotion.remove(myMotionHandler)
        super.doStageRemoved()
    }

    protected open fun applyStyles() {
        updateSkinColors()
        updateLabelStyle()
    }

    /**
     * A drag cancels the press, so the drag can never end in a click.
     */
    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    protected fun getContentSkin(): TextureSprite? {
        return contentSkin
    }

    @JvmName("currentSkin")
    fun getSkin(): TextureSprite? {
        return skin
    }

    override fun isInteractiveFlag(): Boolean {
        return super<RsControl>.isInteractiveFlag()
    }

    protected fun getSkinContainer(): DisplayObjectContainer? {
        return skinContainer
    }

    fun getLabel(): TextField? {
        return label
    }

    fun getState(): Int {
        return state
    }

    fun setSkinAlign(value: Int) {
        if (skinAlign == value) return
        skinAlign = value
        scheduleUpdate()
    }

    @JvmName("applySkinColor")
    fun setSkinColor(value: Int) {
        skinColor = value
    }

    /**
     * No redraw is scheduled, because only visibility changes.
     */
    fun setSkinVisible(value: Boolean) {
        if (skinVisible == value) return
        contentSkin?.isVisible = value
        skinVisible = value
    }

    fun setFlipped(value: Boolean) {
        if (flipped == value) return
        contentSkin?.setFlipped(value)
        flipped = value
    }

    /**
     * Replaces the current label, copying the stored labelText into the new field.
     */
    fun setLabel(value: TextField?) {
        val prev = label
        if (prev != null) removeChild(prev)
        label = value
        val text = labelText
        if (text != null && value != null) {
            value.setText(text)
        }
        if (value != null) addChild(value)
        invalidateChildren()
    }

    fun setPadding(value: Float) {
        setPaddingLeft(value)
        setPaddingRight(value)
        setPaddingTop(value)
        setPaddingBottom(value)
    }

    @JvmName("applyPaddingBottom")
    fun setPaddingBottom(value: Float) {
        paddingBottom = value
    }

    /**
     * Maps start to right only when touchEnabled and the locale is RTL; otherwise start is left.
     * setEndPadding mirrors this.
     */
    fun setStartPadding(value: Float) {
        if (touchEnabled && Localizer.isRtl) {
            setPaddingRight(value)
        } else {
            setPaddingLeft(value)
        }
    }

    @JvmName("applyPaddingLeft")
    fun setPaddingLeft(value: Float) {
        paddingLeft = value
    }

    @JvmName("applyPaddingRight")
    fun setPaddingRight(value: Float) {
        paddingRight = value
    }

    fun setEndPadding(value: Float) {
        if (touchEnabled && Localizer.isRtl) {
            setPaddingLeft(value)
        } else {
            setPaddingRight(value)
        }
    }

    @JvmName("applyPaddingTop")
    fun setPaddingTop(value: Float) {
        paddingTop = value
    }

    override fun setInteractiveFlag(value: Boolean) {
        super.setInteractiveFlag(value)
        applyStyles()
    }

    /**
     * Besides signalling toggled, this reduces an AlphaSkin background's alpha and marks the
     * overlay for attaching or removing.
     */
    fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        needsLayout = true
        val currentSkin: DisplayObject? = currentSkin
        if (currentSkin is AlphaSkin) (currentSkin as AlphaSkin).setReducedAlpha(value)
        toggled.dispatch(this)
        scheduleUpdate()
    }

    fun setOverlay(value: DisplayObject?) {
        if (overlay == value) return
        overlay = value
        needsLayout = true
        scheduleUpdate()
    }

    @JvmName("applyLabelText")
    fun setLabelText(s: String?) {
        labelText = s
    }

    open fun setSkinName(value: String) {
        buttonSkinName = value
    }

    @JvmName("applyLayoutLocked")
    fun setLayoutLocked(value: Boolean) {
        layoutLocked = value
    }

    fun setColorName(value: String?) = setColorKey(value)

    /** The label's text. */
    var text: String?
        get() = getLabel()?.text
        set(value) = setLabelText(value)

    /**
     * Creates the label on demand, so fontStyle must already be set.
     */
    fun getTextField(): TextField = ensureLabel()

    @JvmName("applyColorKey")
    fun setColorKey(value: String?) {
        colorKey = value
    }

    fun setToggleMode(value: Boolean) {
        toggleMode = value
    }

    /**
     * Moves the change listener from the old observable to the new one, then evaluates
     * immediately.
     */
    fun setPressArea(v: ObservableInt?) {
        val old = pressArea
        if (old === v) return
        if (old != null) old.changed.remove(myLabelChangeHandler)
        pressArea = v
        if (v == null) return
        v.changed.add(myLabelChangeHandler)
        updateAlphaVisibility()
    }

    /**
     * Dispatches clicked directly, skipping onClick and the toggle.
     */
    override fun onKeyActivate(e: KeyEvent) {
        super.onKeyActivate(e)
        e.consumed = true
        clicked.dispatch(this)
    }

    /**
     * Re-checks the press-area limit after every world transform update.
     */
    override fun updateWorldTransform() {
        super<RsControl>.updateWorldTransform()
        updateAlphaVisibility()
    }

    @JvmName("applySkin")
    fun setSkin(value: TextureSprite?) {
        skin = value
    }

    /** The icon is the button's content skin. */
    fun setIcon(value: TextureSprite?) = setSkin(value)

    @JvmName("applyDefaultSkin")
    fun setDefaultSkin(value: DisplayObject?) {
        defaultSkin = value
    }

    @JvmName("applyHoverSkin")
    fun setHoverSkin(value: DisplayObject?) {
        hoverSkin = value
    }

    @JvmName("currentDefaultSkin")
    fun getDefaultSkin(): DisplayObject? {
        return defaultSkin
    }

    @JvmName("applyLabelGap")
    fun setLabelGap(value: Float) {
        labelGap = value
    }

    /**
     * The lazily created label is added to the children, gets the stored text and is styled once
     * on creation.
     */
    fun ensureLabel(): TextField {
        var result: TextField? = label
        if (result == null) {
            result = LabelFactory.create(fontStyle)
            addChild(result)
            label = result
            result.setText(labelText ?: "")
            updateLabelStyle()
            scheduleUpdate()
        }
        return result
    }

    /**
     * Values of `state`, exposed through getState.
     */
    companion object {
        const val STATE_DEFAULT = 1
        const val STATE_DOWN = 2
    }
}
