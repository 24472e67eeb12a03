/*
 * Leads the user to add a photo landscape. Launch logs analytics, sets the guide launch time to -1
 * and shows a native dialog with a remind-me checkbox. The positive button starts a
 * LandscapeDiscoveryGuide, and when that guide finishes, or the dialog is cancelled, this guide
 * dismisses itself if still active. A skip with the checkbox ticked and no photo landscape yet
 * sets the photoLandscape guide state to 2.
 */
package tutorial

import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.log
import app.util.Clock
import analytics.Analytics
import yo.core.options.AppOptions

class PhotoLandscapeTooltip(host: GuideController): TimedGuide(host) {
    private var remindMe = false
    private var tooltip: LandscapeDiscoveryGuide? = null

    private val tooltipListener = object : ChangeListener<TutorialGuide> {
        override fun onEvent(value: TutorialGuide) {
            val guide = checkNotNull(tooltip)
            log("cancelled=${guide.isDiscoveryPending}")
            // A finish while discovery is still pending is handled the same way as a cancelled
            // dialog.
            if (guide.isDiscoveryPending) {
                onSkipped()
            }
            
            tooltip = null
            
            if (!active) return

            dismiss()
        }
    }

    private fun onSkipped() {
        log("skipped, remindMe=${remindMe}")
        // With a photo landscape already present, no reminder state is stored and this path does
        // not dismiss.
        if (AppOptions.hasPhotoLandscape()) return
        if (remindMe){
            AppOptions.setGuideState("photoLandscape", 2)
        }
        
        if (!active) return

        dismiss()
    }

    private fun showPrompt() {
        val builder = host.window.nativeUi.createDialogBuilder()
        
        with(builder) {
            setMessage(Localizer.translate("Add your photo to YoWindow"))
            setPositiveButtonText(Localizer.translate("Add"))
            setImageName("eiffel_tower")
            setCheckboxVisible(true)
            setCancelable(true)
            setCheckboxText(Localizer.translate("Remind Me Later"))
            setOnPositive { showAddPhotoHint() }
            setOnCheckedChange {
                // Mirrors the checkbox each time it changes; onSkipped reads it later.
                remindMe = builder.isChecked()
            }
            setOnCancel { onSkipped() }
            show()
        }
    }

    private fun showAddPhotoHint() {
        Analytics.logEvent("photo_landscape_button_discovery", null)
        
        val guide = LandscapeDiscoveryGuide(host)
        guide.autoLaunch = true
        guide.setLandscapeTitle(Localizer.translate("Add your photo to YoWindow"))
        guide.setGalleryAndCameraDiscovery(true)
        guide.setPopupAlignment(2)
        // addOnce, because the listener clears the tooltip reference and only this guide's finish
        // should reach it.
        guide.finishEvent.addOnce(tooltipListener)
        tooltip = guide

        guide.start()
    }

    override fun onTimerLaunched() {
        Clock.mainThread().assertThread()
        
        Analytics.logEvent("photo_landscape_guide_launch", null)
        AppOptions.setGuideLaunchTime("photoLandscape", -1)
        
        showPrompt()
    }
}
