/*
 * Base for guides shown as an offer banner: the banner is built during construction, shown when
 * the guide's timer launches and disposed before the guide finishes. Its shown, action and close
 * callbacks are routed to the subclass's onFirstAction, onSecondAction and onThirdAction.
 */
package tutorial

import banner.OfferBanner
import i18n.Localizer

abstract class ButtonGuide(host: GuideController) : TimedGuide(host) {
    private val lazyButtons: Lazy<OfferBanner>

    companion object {
        private fun createButtons(host: GuideController, guide: ButtonGuide): OfferBanner {
            val controller = host.window.nativeUi
            val buttonsController = controller.createOfferBanner()
            buttonsController.setOnShown { onFirstButton(guide) }
            buttonsController.setOnAction { onSecondButton(guide) }
            buttonsController.setOnClose { onThirdButton(guide) }
            return buttonsController
        }

        private fun onFirstButton(guide: ButtonGuide) {
            guide.onFirstAction()
        }

        private fun onSecondButton(guide: ButtonGuide) {
            guide.onSecondAction()
        }

        private fun onThirdButton(guide: ButtonGuide) {
            guide.onThirdAction()
        }
    }

    init {
        this.lazyButtons = lazy { createButtons(host, this) }
        // Reading the lazy value here builds the banner during construction. These default texts
        // are set before any subclass init runs, so a subclass can overwrite them in its own init.
        val banner = getButtons()
        banner.setBadgeText(Localizer.translate("New"))
        banner.setButtonText(Localizer.translate("Try"))
    }

    fun getButtons(): OfferBanner {
        return this.lazyButtons.value
    }

    override fun onTimerLaunched() {
        getButtons().show()
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        getButtons().dispose()
    }

    abstract fun onSecondAction()

    protected abstract fun onThirdAction()

    protected abstract fun onFirstAction()
}
