/*
 * Sets up the header's secondary button as the actions-menu button and may highlight it to promote
 * a sale. setUp sizes the button, sets its icon and alpha key, and registers the click and
 * added-to-stage listeners. On the first stage add, the licence and sale state is checked on the
 * Clock thread; if a promotion applies, the skin highlight starts on the header's thread. A click
 * ends any highlight and opens the actions menu, while stop sets a flag that the posted callbacks
 * check before acting.
 */
package header

import app.dpi.LandscapeStage
import rs.core.event.ChangeListener
import rs.core.event.SimpleListener
import rs.core.formatStackTrace
import rs.core.severe
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.control.RsButton
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import app.util.AdsState
import app.util.Clock
import config.FeatureFlags
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class HeaderMenuButton(private val header: LandscapeHeader) {
    /**
     * Set by stop; checked by the posted highlight and menu callbacks, so neither acts after stop.
     */
    private var stopped = false
    private val addedToStageListener = object : SimpleListener {
        override fun onEvent() {
            // The listener removes itself, so the licence check runs only on the first stage add.
            button.onAddedToStage.removeListener(this)
            Clock.threadController().post { checkLicense() }
        }

        private fun checkLicense() {
            val licenseManager = YoModel.licenseManager
            // In sale mode, true when the discount feature has been seen or there is no feature
            // id; false outside sale mode. The highlight needs a free licence, highlighting
            // enabled, onboarding done, sale mode and an unseen discount feature.
            val discountFeatureIsEnabled = if (licenseManager.isSaleMode) {
                val id = licenseManager.discountSaleFeatureId
                if (id != null) AppOptions.isFeatureSeen(id) else true
            } else {
                false
            }
            val shouldHighlight =
                licenseManager.isFree && AppOptions.isSaleHighlightEnabled() && AppOptions.isOnboardingDone() && licenseManager.isSaleMode && !discountFeatureIsEnabled
            if (shouldHighlight) {
                header.threadController.post { applyAlphaState() }
            }
        }

        private fun applyAlphaState() {
            if (stopped) return
            val highlightWidget = button.defaultSkin as AlphaSkin
            highlightWidget.startHighlight()
        }
    }

    private val button: RsButton
        get() = header.secondaryButton

    private val skinListener: ChangeListener<RsButton> = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val skin = button.defaultSkin as AlphaSkin
            if (skin.isHighlighting()) {
                skin.stopHighlight()
            }
            // The menu opens on a later Clock-thread turn and is skipped after stop.
            Clock.threadController().post { checkStopped() }
        }

        private fun checkStopped() {
            if (stopped) return
            // Menu variant 1 for a centred header, 2 otherwise.
            header.stageView.actionHandler.showActionsMenu(if (FeatureFlags.isHeaderCentered()) {
                1
            } else {
                2
            })
        }

    }

    fun stop() {
        stopped = true
        // Nothing to stop off-stage or when not highlighting; a failing stopHighlight is rethrown
        // in debug builds and otherwise logged as severe.
        if (button.stage == null) return
        val skin = button.defaultSkin as AlphaSkin
        if (!skin.isHighlighting()) return
        try {
            skin.stopHighlight()
        } catch (e: Exception) {
            val message = """
                        Unexpected crash, cause...
                        ${formatStackTrace(e)}
                        """.trimIndent()
            if (AdsState.debugEnabled) {
                throw IllegalStateException(message)
            }
            severe(message)
        }
    }

    fun setUp() {
        val dpiScale = header.stageView.stage.buffers.density
        val manager: TextureAtlas = LandscapeStage.getInstance().requireRoot
        // In mode 2 the button is hidden but is still fully configured below.
        if (header.stageView.mode == 2) {
            button.isVisible = false
        }
        button.setPaddingLeft(header.titleFontSize * dpiScale)
        button.setPaddingRight(header.titleFontSize * dpiScale)
        button.width = header.buttonWidth.toFloat()
        button.setSkin(TextureSprite(manager.getRegionOrThrow("ic_more_vert_white_24dp")))
        button.setAlphaKey("alpha")
        button.clicked.add(skinListener)
        button.onAddedToStage.addListener(addedToStageListener)
    }
}
