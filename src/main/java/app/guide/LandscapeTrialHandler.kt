/*
 * Runs one step of a guide chain for a single landscape's trial, choosing on start one of three
 * dialogs from that landscape's stored info: a trial-over promo, an "unlocked" message, or a trial
 * promo that shows the days left. Each method looks up the landscape again by landscapeId in
 * LandscapeInfoCollection, so all of them read and change the same shared info object. From the
 * trial-over promo, a rewarded video can extend the trial, closing resets the trial landscape, and
 * purchasing opens the landscape organizer.
 */
package app.guide

import app.background.AppHost
import app.navigation.MainFragment
import app.promo.FullVersionPromo
import app.startup.AndroidWindow
import app.util.Clock
import i18n.Localizer
import report.ErrorReporter
import rs.core.event.ChangeListener
import rs.core.p
import message.MessageBuilder
import tutorial.TutorialGuide
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeTrialHandler(host: AndroidGuideChain, private val landscapeId: String):TutorialGuide(host) {
    var trialActive = false

    override fun onStart() {
        // The landscape must be present in the collection; a null lookup fails this cast.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        // The zero-days check comes first, so a finished trial shows the trial-over promo even
        // when isRewardedTrial is still set.
        if (info.trialDaysCounter == 0) {
            //trial is over
            showTrialOverDialog()
        } else if (info.isRewardedTrial){
            showUnlockedMessage()
        } else {
            showTrialDialog()
        }
    }

    private fun showUnlockedMessage() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        // Without a loaded manifest, the fault is reported and the message still appears, with "?"
        // as the name.
        val name = if (info.hasManifest) {
            Localizer.translate(checkNotNull(info.manifest.name))
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            "?"
        }
        val d = window.nativeUi.createMessage()
        d.setMessage(Localizer.format("Landscape \"{0}\" unlocked.",name))
        // The details line shows the fixed value 3 formatted as hours.
        d.setDetails(Localizer.formatHours(3))
        d.setOnDismiss { this.onUnlockedMessageDismissed(it) }
        d.show()
    }

    private fun onUnlockedMessageDismissed(it: MessageBuilder) {
        // The guide is dismissed on close only if it was not cancelled first, so a cancelled guide
        // is not dismissed a second time.
        if (!cancelled) dismiss()
    }

    private fun showTrialDialog() {
        val landscape = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val name: String
        val featureName:String?
        if (landscape.hasManifest) {
            name = Localizer.translate(checkNotNull(landscape.manifest.name))
            // The manifest's coverId becomes the promo's feature name; it is null when there is no
            // manifest.
            featureName = landscape.manifest.coverId
        }
        else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            name = "?"
            featureName = null
        }
        val info = Localizer.format("\"{0}\" landscape is a part of Full Version.", name) + " " + Localizer.translate("However, you can try it now.")
        val d = window.nativeUi.createPromo(name,info, 1)
        d.fullVersionText = Localizer.translate("Unlock landscape")
        d.buyUrl = Localizer.translate("All the landscapes available in Full Version of YoWindow")
        d.upgradeEnabled = false
        d.featureName = featureName
        d.daysLeft = landscape.trialDaysCounter
        // The open action does nothing here; the guide ends through the change listener below.
        d.openFullVersion(this::doNothingAction)
        d.eventDispatcher.add(object: rs.core.event.ChangeListener<Any?> {
            override fun onEvent(event: Any?) {
                // Any event from the promo's dispatcher dismisses the guide, unless it was
                // cancelled.
                if (!cancelled) dismiss()
            }
        })

    }

    private fun doNothingAction() {
    }

    private fun showTrialOverDialog() {
        // These casts require an Android window whose fragment is a MainFragment.
        val androidWindow = window as AndroidWindow
        val mainFragment = androidWindow.fragment as MainFragment
        // checkNotNull throws IllegalStateException if the landscape is not in the collection.
        val landscape = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val d = androidWindow.nativeUi.createPromo(Localizer.translate("Landscape trial period is over"),null,1)
        d.enabled = true
        d.fullVersionText = Localizer.translate("Unlock landscape")
        d.watchVideo()
        d.watchVideoText = Localizer.watchVideoLabel(3)
        // The landscape object is captured now, so the video callback changes this same instance.
        d.onVideoResult={ onRewardedVideoResult(landscape, it)}
        d.autoRefresh = false
        d.showDetails = false
        d.upgradeEnabled = true
        d.learnMoreUrl = Localizer.translate("Select a landscape")

        // The promo is passed along, so the organizer callback can re-enable it or complete the
        // purchase.
        d.onPurchase = { openLandscapeSelector(d,mainFragment, landscape) }
        // Closing the promo runs the same reset that some video results trigger.
        d.onClose = { resetTrialFromDialog() }
        d.openFullVersion { noAction() }
    }

    private fun onRewardedVideoResult(landscape: LandscapeInfo, result: RewardedVideoResult) {
        // For result ids 6, 2 or 5, the landscape is reset and the method returns before the trial
        // mode or timestamp is updated.
        if (result.id == 6 || result.id == 2 || result.id == 5) {
            resetTrialLandscape()
            return
        }
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(landscape, result.wasAdWatched())
        // The trial restarts from now, and apply() runs after both fields have changed.
        landscape.trialTimestamp = Clock.now()
        landscape.apply()
        showUnlockedMessage()
    }

    private fun openLandscapeSelector(d: FullVersionPromo, mainFragment: MainFragment, landscape: LandscapeInfo) {
        // The promo's feature state stays false while the organizer is open; it goes back to true
        // only if no landscape is picked.
        d.onFeatureStateChanged(false)
        p("notifyTrialIsOver(), before native-window open")
        mainFragment.onBeforeNativeWindowOpen()
        mainFragment.win.openLandscapeOrganizer(callback = { landscapeOrganizerResult: LandscapeOrganizerResult ->
            if (landscapeOrganizerResult.selectedLandscapeId == null) {
                d.onFeatureStateChanged(true)
            } else {
                // The same rule as resetTrialLandscape: trial fields are cleared only when no
                // trial days remain.
                if (landscape.trialDaysCounter == 0) {
                    landscape.trialTimestamp = 0L
                    landscape.isRewardedTrial = false
                }
                d.purchase()
            }
            mainFragment.handleNativePopupClosed()
        })
    }

    private fun noAction() {

    }

    private fun resetTrialFromDialog() {
        resetTrialLandscape()
    }

    private fun resetTrialLandscape() {
        val landscape = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        // With zero days left, the timestamp drops to 0 and the rewarded flag is cleared;
        // otherwise the trial state is kept.
        if (landscape.trialDaysCounter == 0) {
            landscape.trialTimestamp = 0
            landscape.isRewardedTrial = false
        }
        val locationManager = AppHost.model.locationManager
        // The window model must have a current location info, or checkNotNull throws.
        var info = checkNotNull(window.getWindowModel().model.currentInfo)
        val parent = info.getParentOrSelf()
        // Only when the parent location uses this landscape is it switched to the fixed fallback
        // id; delta.all = true then marks the whole info as changed before info.apply().
        if (parent.getLandscapeId() == this.landscapeId) {
            parent.setLandscapeId("com.yowindow.village")
            parent.apply()
            val delta = info.getOrCreateDelta()
            delta.all = true
            info.apply()
        }
        val locationInfo = locationManager.gpsLocator
        // The GPS locator's landscape is replaced under the same rule and flushed on its own.
        if (locationInfo.landscape == this.landscapeId) {
            locationInfo.landscape = "com.yowindow.village"
            locationInfo.flushChanges()
        }
        // A single dispatch follows both possible edits, so listeners are notified once.
        locationManager.dispatch()
    }
}
