/*
 * Shows the sale offer once the timer launches, then dismisses itself.
 */
package tutorial

class LaunchGuide(host: GuideController) : TimedGuide(host) {
    override fun onTimerLaunched() {
        host.window.nativeUi.showSaleOffer()
        dismiss()
    }
}
