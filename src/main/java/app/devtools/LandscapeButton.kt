/*
 * A round HUD button that opens the landscape organizer when clicked and grays itself out as a
 * hint. Whether it is grayed is worked out again from ad state, the guide overlay flag and the
 * last landscape visit time in three cases: when it joins the stage, when the guide overlay is
 * toggled, and when app options change. The options listener is added after each stage add and
 * removed on stage removal. A click logs an analytics event and then runs a fallback that can be
 * replaced.
 */
package app.devtools

import analytics.Analytics
import app.dpi.LandscapeStage
import app.util.AdsState
import app.util.Clock
import header.PopupMenu
import rs.core.event.ChangeListener
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.control.RsButton
import theme.attributes.HostView
import time.TimeUtils
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class LandscapeButton(private val view: HostView) : RsButton() {
    /**
     * Cached so that setGrayed only touches the skin when the value actually flips.
     */
    private var isGrayed: Boolean = false
    private var isOverlayOn = false
    private var isMinSizeScaled = false

    private var guideController: PopupMenu? = null
    /**
     * Posts to the main thread rather than opening the organizer inside the click handling.
     */
    var onClickAction: (()->Unit) = { Clock.mainThread().post { view.window.openLandscapeOrganizer() } }

    var onClickFallback: ()->Unit = { onClickAction() }

    /**
     * Options may change on another thread, so the update is posted to this button's thread
     * controller and skipped once the button is disposed.
     */
    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.post {
                if (!isDisposed) updateVisibility()
            }
        }
    }

    init {
        name = "landscapeButton"
        isInteractive = true
        inputEnabled = true
        layoutLocked = true
        // applyColor and doStageAdded call checkNotNull on skin, so this bitmap must be non-null.
        this.skin = LandscapeStage.getInstance().requireRoot.getBitmap("landscape")
        setPressArea(view.screen.hudReadConflict)
    }

    public override val skinName: String = "round-button"

    fun getView(): HostView {
        return view
    }

    fun getGuideController(): PopupMenu? {
        return guideController
    }

    fun setGuideController(value: PopupMenu?) {
        // Only one guide controller is held at a time: setting a non-null value while another is
        // held throws IllegalStateException, so pass null first to replace it.
        check(value == null || guideController == null) { "guideController is already set" }
        guideController = value
    }

    private fun setGrayed(value: Boolean) {
        if (isGrayed == value) {
            return
        }
        isGrayed = value

        applyColor()
    }

    private fun updateVisibility() {
        val time = TimeUtils.now()
        val lastTime = AppOptions.getLastLandscapeVisitTime()
        // 30 days
        val isExpired = TimeUtils.isUnset(lastTime) || time > lastTime + 2592000000L
        // Grayed only when no ad is playing or paused and at least one hint applies. Example: an
        // unset lastTime makes isExpired true, so with no ads the button grays even when the
        // overlay is off.
        setGrayed(!AdsState.adPlaying && !AdsState.adsPaused && (isOverlayOn || isExpired || !AppOptions.isLandscapeVisited()))
    }

    private fun applyColor() {
        val bitmap = checkNotNull(skin)
        if (isGrayed) {
            // When grayed, the color is set to 0 and the color transform is cleared; the other
            // branch changes only the color.
            bitmap.color = 0
            bitmap.setColorTransform(null)
        } else {
            bitmap.color = 0xffffff
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val bitmap = checkNotNull(skin)
        // Resets the color on each stage add; updateVisibility then recolors only if isGrayed
        // flips.
        bitmap.color = 0xffffff
        updateVisibility()
        // Minimum size is scaled by 1.2 once, on the first stage add.
        if (!isMinSizeScaled) {
            isMinSizeScaled = true
            setMinWidth(getMinWidth()*1.2f)
            setMinHeight(getMinHeight()*1.2f)
        }
        // Added through a post, and only if the button was not disposed in the meantime.
        Clock.mainThread().post {
            if (!isDisposed) YoModel.options.onChange.addListener(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.mainThread().post {
            YoModel.options.onChange.removeListener(optionsListener)
        }
        // Dismisses any open guide popup when the button leaves the stage.
        guideController?.dismiss()
        YoModel.options.onChange.removeListener(optionsListener)
    }

    protected override fun onClick() {
        Analytics.logEvent("landscape_button_action", null)
        // The click calls onClickFallback, which by default runs the current onClickAction.
        onClickFallback()
    }

    fun showGuideOverlay() {
        // Requires defaultSkin to be an AlphaSkin, or the cast throws ClassCastException.
        val skin = defaultSkin as AlphaSkin
        skin.startHighlight()
        // Setting the flag before the update grays the button unless an ad is playing or paused.
        isOverlayOn = true
        updateVisibility()
    }

    fun hideGuideOverlay() {
        val skin = defaultSkin as AlphaSkin
        skin.stopHighlight()
        // Clearing the flag ungrays the button only if the visit is recent and the landscape has
        // been visited.
        isOverlayOn = false
        updateVisibility()
    }

}
