/*
 * Lays out a horizontal header bar with three parts. At the leading edge is an anchor button: the
 * back button, or the secondary button in regular mode with simplified UI. A trailing row of
 * buttons sits at the other edge. Between them is a title control: the HeaderLocationButton in
 * regular mode, or a non-interactive title button in landscape edit mode. Window mode changes,
 * edit title changes and transform changes from the landscape nest controller drive the methods
 * that swap this control, toggle visibility and invalidate, and onRedraw then positions
 * everything, mirrored for right-to-left locales. Listeners are attached in doStageAdded and
 * detached in doStageRemoved.
 */
package header

import app.task2.AppWindow
import app.devtools.WarningButton as HudButton
import app.devtools.LandscapeHud
import config.FeatureFlags
import app.actor.FontStyle
import app.util.Clock
import i18n.Localizer
import app.ui.control.RsButton
import app.ui.control.RsControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import theme.attributes.HostView
import yo.lib.mp.window.edit.EditLandscapeController
import kotlin.math.abs
import kotlin.math.floor

class LandscapeHeader(private val screen: LandscapeHud) : RsControl() {
    /**
     * The BackButton built in init; updateShowUpButton drives its skin visibility.
     */
    lateinit var regularContent: RsButton
    /**
     * Visible only in regular mode; with simplified UI it is left out of buttons and serves as the
     * anchor instead.
     */
    lateinit var secondaryButton: RsButton
    /**
     * The trailing row: always the show-up button, plus secondaryButton outside simplified UI;
     * onRedraw places it from last to first.
     */
    private var buttons: Array<RsButton>
    val actionsView: HeaderLocationButton
    private val headerMenu: HeaderMenuButton
    /**
     * replaceCurrentButton keeps this control directly above the skin in child order.
     */
    private var currentButton: RsControl? = null
    private var skin: DisplayObject? = null

    private var title: String = "Header"

    private var anchorButton: RsButton? = null

    @JvmField
    var titleFontSize = 14
    private var titleSkin: FontStyle? = null
    /**
     * Subtracted from height in onRedraw, so content is centred in the band below it.
     */
    private var offsetY = 0f
    /**
     * Starts as REGULAR, so when the window is already in regular mode the first updateMode
     * returns early and the actionsView installed in init stays.
     */
    private var modeState = AppWindow.Mode.REGULAR
    private val editController: EditLandscapeController
        get() = windowMode.editLandscapeController

    private fun onEditLandscapeTitleChange(value: Any?) {
        Clock.mainThread().checkThread()
        updateShowUpButton()
        updateTitleButton()
    }

    private fun onPanStateChange(e: Any?) {
        updateShowUpButton()
    }

    @JvmField
    var buttonWidth = 0

    private fun onWindowModeChange(e: Any?) {
        updateMode()
    }

    private var rightPadding = 0f

    /**
     * The cast throws if currentButton is null or not an RsButton; title changes are subscribed
     * only in edit mode, where updateMode installs an RsButton.
     */
    private fun updateTitleButton() {
        val button = currentButton as RsButton
        // The work is posted, so applyTitle rechecks isDisposed before touching the button.
        threadController.post {
            applyTitle(button)
        }
    }

    private fun applyTitle(button: RsButton) {
        if (isDisposed) return
        button.isVisible = editController.showTitle
        if (button.isVisible) {
            // Falls back to "?" when glTitle is null.
            button.ensureLabel().text = editController.glTitle ?: "?"
            button.invalidate()
        }
        // Invalidating the header lets onRedraw re-run the layout for the new label.
        invalidate()
    }

    private fun updateMode() {
        if (modeState == windowMode.mode) return
        // The title listener follows the mode: it is removed when leaving edit mode and added when
        // entering it.
        if (modeState == AppWindow.Mode.EDIT_LANDSCAPE) {
            editController.onTitleChange.remove(::onEditLandscapeTitleChange)
        }
        if (windowMode.mode === AppWindow.Mode.EDIT_LANDSCAPE) {
            editController.onTitleChange.add(::onEditLandscapeTitleChange)
        }
        modeState = windowMode.mode
        val button: RsControl
        // In edit mode a fresh non-interactive button shows the title, and its labelAlign follows
        // the start-aligned title flag.
        button = when (windowMode.mode) {
            AppWindow.Mode.EDIT_LANDSCAPE -> {
                val b = RsButton()
                b.name = "RsButtonTransparent"
                b.isInteractive = false
                b.initialize()
                b.labelAlign =
                    if (FeatureFlags.isTitleStartAligned()) 0 else 1
                b.ensureLabel().text = editController.glTitle ?: "?"
                b
            }
            AppWindow.Mode.REGULAR -> this.actionsView
        }
        // replaceCurrentButton also invalidates, so the visibility and anchor changes below are
        // picked up by the same redraw.
        replaceCurrentButton(button)
        secondaryButton.isVisible = windowMode.mode === AppWindow.Mode.REGULAR
        secondaryButton.refresh()
        updateShowUpButton()
        updateDefaultButton()
    }

    private fun updateDefaultButton() {
        anchorButton = regularContent
        if (FeatureFlags.isSimplifiedUi()) {
            anchorButton =
                if (windowMode.mode === AppWindow.Mode.EDIT_LANDSCAPE) regularContent else secondaryButton
        }
    }

    /**
     * The back button's skin shows only when titles are start-aligned and either edit mode has
     * showUpButton set or the nest controller is flinging.
     */
    private fun updateShowUpButton() {
        regularContent.setSkinVisible(
            FeatureFlags.isTitleStartAligned() && (windowMode.mode === AppWindow.Mode.EDIT_LANDSCAPE && editController.showUpButton || screen.landscapeNest.controller.isFlinging))
    }

    fun getScreen(): LandscapeHud {
        return screen
    }

    override fun doDispose() {
        headerMenu.stop()
        super.doDispose()
    }

    /**
     * The title control is not touched here; only the anchor and the trailing row follow the flag.
     */
    override fun doSetInteractive(flag: Boolean) {
        super.doSetInteractive(flag)
        anchorButton?.isInteractive = flag
        for (b in buttons) {
            b.isInteractive = flag
        }
    }

    /**
     * Re-adds the title listener removed in doStageRemoved, then updateMode applies any mode
     * change made while off stage.
     */
    override fun doStageAdded() {
        if (modeState == AppWindow.Mode.EDIT_LANDSCAPE) {
            editController.onTitleChange.add(::onEditLandscapeTitleChange)
        }
        updateMode()
        windowMode.stateChangeEvent.add(::onWindowModeChange)
        screen.landscapeNest.controller.onTransformChange.add(::onPanStateChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        // stageView.window is the object windowMode returns, and bound references to the same
        // member on the same receiver compare equal, so this matches the earlier add.
        stageView.window.stateChangeEvent.remove(::onWindowModeChange)
        if (modeState == AppWindow.Mode.EDIT_LANDSCAPE) {
            editController.onTitleChange.remove(::onEditLandscapeTitleChange)
        }
        screen.landscapeNest.controller.onTransformChange.remove(::onPanStateChange)
        super.doStageRemoved()
    }

    val stageView: HostView
        get() = screen.view
    val windowMode: AppWindow
        get() = stageView.window

    /**
     * Set skin Sprite as the very background for the hud element
     */
    fun setSkin(skin: DisplayObject) {
        // A new skin replaces the old one at index 0, so it is drawn behind every other child.
        val old = this.skin
        if (old != null) {
            removeChild(old)
        }
        this.skin = skin
        addChildAt(skin, 0)
        invalidate()
    }

    fun setTitleSkin(skin: FontStyle) {
        titleSkin = skin
    }

    fun setOffsetY(f: Float) {
        offsetY = f
    }

    override fun onRedraw() {
        // Layout is skipped off stage or at zero width.
        val stage = stage ?: return
        if (width == 0f) return
        // Example: height 56 with offsetY 8 leaves a 48-pixel band starting at y = 8.
        var height = height - offsetY
        val isRtl = Localizer.isRtl
        val scale = stage.buffers.density
        val skin = this.skin
        if (skin != null) {
            skin.x = 0f
            skin.y = 0f
            DisplayUtil.setSize(skin, this.width, this.height)
        }

        // direction to assign coordinates - for head, to tail
        val direction = if (isRtl) -1f else 1f
        // In RTL the leading edge is on the right, so the anchor ends at width - rightPadding
        // and offsetX then moves leftward.
        val paddingLeft = if (isRtl) this.width - rightPadding else floor(rightPadding).toFloat()
        // LTR example: rightPadding 12.7 floors to 12, and a 40-wide anchor at x = 12 moves
        // offsetX to 52. RTL with width 360 and padding 12: anchor x = 308 and offsetX = 308.
        var offsetX = paddingLeft.toInt()
        var button = anchorButton
        if (button != null && button.isVisible) {
            button.validate()
            button.height = height
            button.x = if (isRtl) offsetX - button.width else offsetX.toFloat()
            // Vertical centring in the band: offsetY 8, band 48 and button height 48 give y = 8.
            button.y = floor((offsetY + (height / 2 - button.height / 2)).toDouble()).toFloat()
            offsetX += (button.width * direction).toInt()
        }

        // buttons, xBegin to xEnd
        var xBegin = (if (isRtl) 0 else this.width).toInt()
        // Always zero, so trailing buttons sit flush against each other.
        val paddingRight = (scale * 0).toInt()

        val size = buttons.size
        for (i in 0 until size) {
            button = buttons[size - 1 - i]
            if (!button.isVisible) continue
            // Round skins keep their own height; other buttons fill the band.
            if (button.skinName != "round-button" && button.skinName != "transparent-round-button") button.height =
                height
            button.validate()
            // LTR example: width 360 and a 48-wide secondary button give x = 312 and xBegin = 312.
            // In RTL the button gets x = 0 and xBegin becomes 48.
            xBegin -= if (isRtl) 0 else button.width.toInt()
            button.x = xBegin.toFloat()
            xBegin += if (isRtl) button.width.toInt() else 0
            xBegin -= (paddingRight * direction).toInt()
            button.y = floor((offsetY + (height / 2 - button.height / 2)).toDouble()).toFloat()
        }
        val songName = currentButton
        if (songName != null) {
            songName.validate()
            // The title fills the gap between anchor and row: LTR offsetX 52 and xBegin 312 give x
            // = 52 and width 260. RTL gives x = 48 and width |48 − 308| = 260.
            if (FeatureFlags.isTitleStartAligned()) {
                songName.x = (if (isRtl) xBegin else offsetX).toFloat()
                songName.width = abs(xBegin - offsetX).toFloat()
            } else {
                // Otherwise the title spans the full width; a 360 header with a 40-wide anchor
                // caps the location title at 280. checkNotNull throws if there is no anchor.
                songName.x = 0f
                songName.width = this.width
                (songName as? HeaderLocationButton)?.titleMaxWidth = this.width - checkNotNull(anchorButton).width * 2
            }
            songName.height = height
            songName.validate()
            songName.y = floor((offsetY + height / 2 - songName.height / 2).toDouble()).toFloat()
        }
    }

    fun setRightPadding(f: Float) {
        rightPadding = f
    }

    fun replaceCurrentButton(newControl: RsControl?) {
        // Inserting just after the skin (or at 0 when there is none) keeps the title above the
        // background and below later children.
        var index = children.indexOf(skin)
        index = if (index != -1) index + 1 else 0
        currentButton?.let { removeChild(it) }
        currentButton = newControl
        if (newControl != null) {
            addChildAt(newControl, index)
        }
        invalidate()
    }

    /**
     * Always "Header", since title is never reassigned in this class.
     */
    override val skinName: String get() {
        return title
    }

    init {
        // (the header is no button: it has no toggle mode to turn off)
        val context = screen.requireStage().buffers
        val scale = context.density
        // Example: density 2 gives 96, or 140 with the tall header flag.
        buttonWidth = (48 * scale).toInt()
        if (FeatureFlags.isTallHeader()) {
            buttonWidth = (70 * scale).toInt()
        }
        val stageView = stageView
        // Flipped in RTL, with end padding 8 × density; its skin stays hidden until
        // updateShowUpButton shows it.
        val primary = BackButton(stageView)
        primary.name = "RsButtonTransparent"
        primary.initialize()
        primary.setFlipped(Localizer.isRtl)
        primary.setEndPadding(8 * scale)
        primary.setSkinVisible(false)
        addChild(primary)
        regularContent = primary

        secondaryButton = RsButton()
        secondaryButton.name = "RsButtonTransparent"
        addChild(secondaryButton)

        // Starts hidden, so onRedraw skips it until it is made visible.
        val showUpButton = HudButton(screen.view)
        showUpButton.setUseAlternateBackground(true)
        showUpButton.isVisible = false
        addChild(showUpButton)
        // This must follow the secondaryButton assignment, since simplified UI in regular mode
        // picks that button as the anchor.
        updateDefaultButton()

        val list = ArrayList<RsButton>()
        list.run { add(showUpButton) }
        if(!FeatureFlags.isSimplifiedUi()) {
            list.run { add(secondaryButton) }
        }
        buttons = list.toTypedArray()

        // Installed as the first title control, consistent with modeState starting as REGULAR.
        actionsView = HeaderLocationButton(this)
        replaceCurrentButton(actionsView)

        // Stopped again in doDispose.
        headerMenu = HeaderMenuButton(this)
        headerMenu.setUp()
        isInteractive = true
    }

    companion object {
    }
}
