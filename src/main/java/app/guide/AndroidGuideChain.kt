/*
 * Decides which one-off guide, tip or permission prompt the main window shows next, and starts it
 * through the inherited startGuide. Each controller hook walks an ordered list of checks and stops
 * at the first guide it starts. It returns true then, and false when nothing was started.
 * isLocationGuideNeeded, which a finished swipe also runs, shows the welcome guide first and
 * reaches the startup chain of update, inspector and fallback guides only after that guide
 * finishes uncancelled. The class also builds plain alert dialogs on the main fragment's activity
 * for the storage warning, for opening a landscape and for updating the app.
 */
package app.guide

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.CheckBox
import app.alarm.AlarmRecord
import analytics.Analytics
import app.ui.intent.AlarmScheduler
import app.util.AppContextHolder
import debug.Assert
import i18n.Localizer
import app.location.LocationRepository
import app.navigation.MainFragment
import app.alarm.NotificationOptions
import app.res.LayoutRes
import app.store.CoreModel
import app.store.StoreType
import app.task2.AppWindow
import time.TimeUtils
import app.util.CacheBuster
import app.startup.AndroidWindow
import rs.core.event.ChangeListener
import tutorial.TutorialGuide as Guide
import tutorial.GuideController
import tutorial.GuideTask as WelcomeGuide
import tutorial.NewLandscapeGuide
import tutorial.OpenAnyLandscapeGuide
import tutorial.PhotoLandscapeTooltip
import tutorial.SberPublishTooltip
import tutorial.TimedGuide
import tutorial.UnlimitedRadarScreen as UnlimitedRadarGuide
import tutorial.WaterOnPhotoScreen as WaterOnPhotoGuide
import yo.app.R as AppResources
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import store.StoreLauncher
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.UiOptions

class AndroidGuideChain(win: AppWindow) : GuideController(win) {
    // Once the welcome guide is over, continue with the startup guides unless it was cancelled
    private val stateListener = object : ChangeListener<Any> {
        fun onGuideFinish(value: Guide) {
            // The flag is read before finish() and clearGuide() act on the guide, and it alone
            // decides whether showStartupGuide runs.
            val wasCancelled = value.cancelled
            value.finish()
            clearGuide(value)
            if (wasCancelled) {
                return
            }
            showStartupGuide()
        }

        // The listener is registered only on the welcome guide's finish event, so the event is
        // expected to be that guide. Any other value would throw ClassCastException here.
        override fun onEvent(event: Any) {
            onGuideFinish(event as Guide)
        }
    }

    /**
     * Both casts throw ClassCastException unless the window is an AndroidWindow holding a
     * MainFragment. Guides reach the fragment's activity and controllers through this method.
     */
    fun getMainFragment(): MainFragment {
        return (this.window as AndroidWindow).fragment as MainFragment
    }

    /**
     * The first matching check starts its guide and returns true, in this order: notification
     * prompt, external storage warning, new landscapes for the selected location, the pending
     * new-landscapes flag, then tips gated by the first installed version code. False comes back
     * only when every check fails.
     */
    protected override fun isFeatureGuideNeeded(): Boolean {
        if (NotificationPermissionGuide.canShowNotificationPrompt()) {
            val guide: TimedGuide = NotificationPermissionGuide(this)
            guide.autoLaunch = true
            startGuide(guide)
            return true
        } else {
            // This analytics event is logged on every call that gets past the notification prompt,
            // whether or not the warning is then shown.
            val onExternalStorage = Assert.isOnExternalStorage(AppContextHolder.getContext())
            val fields = HashMap<String, String>()
            fields["action"] = CacheBuster.toValue(onExternalStorage)
            Analytics.logEvent("externalStorage", fields)
            // Unchecking the box in showStorageWarning turns this option off, which stops the
            // warning.
            return if (AppOptions.isExternalStorageWarningEnabled() && onExternalStorage) {
                startGuide(HostGuide(this))
                true
            } else {
                // checkNotNull throws IllegalStateException when the selected location id cannot
                // be resolved; showPromoGuide makes the same call.
                val locationId = checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
                val pendingLandscapes =
                    LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId)
                // With landscape notifications off, the pending landscapes are marked notified
                // instead of shown, and the checks go on.
                if (pendingLandscapes.isNotEmpty()) {
                    if (NotificationOptions.isEnableLandscapeNotifications) {
                        startGuide(NewLandscapesGuide(this))
                        return true
                    }

                    LocationLandscapeUtil.markAllLandscapesNotified(locationId)
                }
                // The stored flag follows the same pattern: notifications on shows a dialog-mode
                // guide, notifications off clears the flag.
                if (AppPreferences.isNewLandscapesNotificationPending()) {
                    if (NotificationOptions.isEnableLandscapeNotifications) {
                        val guide = NewLandscapesGuide(this)
                        guide.dialogMode = true
                        startGuide(guide)
                        return true
                    }

                    AppPreferences.setNewLandscapesNotificationPending(false)
                }
                // Version gates compare the version code the app was first installed with. For
                // example, a first version code of 1300, the radar flag on and the tip unseen gets
                // the radar guide, while 1320 skips to the water tip check.
                if (AppOptions.getFirstVersionCode() < 1306 &&
                    !AppOptions.isTipShown("unlimitedRadar") && YoModel.remoteConfig.getBoolean("show_radar_button")
                ) {
                    startGuide(UnlimitedRadarGuide(this))
                    return true
                } else if (AppOptions.getFirstVersionCode() < 1335 &&
                    !AppOptions.isTipShown("waterOnPhoto")
                ) {
                    startGuide(WaterOnPhotoGuide(this))
                    return true
                } else {
                    val loc = LocationRepository.requireById(locationId)
                    // The publish tooltip needs the first location, a Russian locale, a non-empty
                    // remote URL and the tip not yet seen.
                    if (loc.isFirstLocation() && Localizer.isRussianLocale() &&
                        YoModel.remoteConfig.getString("sber_publish_url") != "" &&
                        !AppOptions.isTipShown("sberPublish")
                    ) {
                        startGuide(SberPublishTooltip(this))
                        return true
                    } else if (AppOptions.getFirstVersionCode() <= 1344 &&
                        CoreModel.store === StoreType.RUSTORE &&
                        !AppOptions.isRuStoreGuideShown()
                    ) {
                        startGuide(RuStoreSubscriptionGuide(this))
                        return true
                    } else {
                        if (AppOptions.getFirstVersionCode() < 1078 && !AppOptions.isOpenAnyLandscapeGuideShown()) {
                            startGuide(OpenAnyLandscapeGuide(this))
                            return true
                        }

                        return false
                    }
                }
            }
        }
    }

    /**
     * The order is update promo, photo tooltip, background location, storage permission,
     * temperature reminder, exact alarm permission, then migration. Every started guide returns
     * true at once.
     */
    protected override fun showPromoGuide(): Boolean {
        if (this.showUpdatePromo()) {
            return true
        } else {
            val loc = LocationRepository.requireById(checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)))
            var wasGood = false
            // wasGood is true only while the selected location has significant precipitation now,
            // and the photo tooltip requires it.
            if (loc.hasSignificantPrecipitation(TimeUtils.now())) {
                wasGood = true
            }
            if (!AppOptions.isPhotoLandscapeTooltipShown() && CoreModel.isNotSberPlatform()) {
                val firstDayMoment = AppOptions.getTipMoment("photoLandscape")
                // A stored moment of -1 means none is set. For example, a stored moment of 5000
                // with a current moment of 4000 holds the tooltip back until the current moment
                // reaches 5000.
                if (firstDayMoment != -1L && AppPreferences.getCurrentMoment() >= firstDayMoment && wasGood) {
                    startGuide(PhotoLandscapeTooltip(this))
                    return true
                }
            }

            val activity = this.getMainFragment().requireActivity()
            if (LocationGuide.canShowLocationGuide(activity)) {
                startGuide(LocationGuide(this))
                return true
            } else {
                val context = this.getMainFragment().requireContext()
                if (StoragePermissionGuide.isNeeded(context) && CoreModel.isNotRestrictedRegion()) {
                    startGuide(StoragePermissionGuide(this))
                    return true
                } else {
                    val temperatureMoment = AppOptions.getTipMoment("temperatureNotificationMissing")
                    // The temperature reminder uses the same rule: a stored moment other than -1
                    // that has already been reached.
                    if (TemperatureNotificationDialogGuide.canShowTemperatureReminder() && temperatureMoment != -1L && AppPreferences.getCurrentMoment() >= temperatureMoment) {
                        startGuide(TemperatureNotificationDialogGuide(this))
                        return true
                    } else {
                        // The exact alarm guide is offered only when exact alarms are not allowed
                        // and at least one stored alarm is enabled. The loop stops at the first
                        // enabled record.
                        if (CoreModel.isNotRestrictedRegion() &&
                            !AlarmScheduler.canScheduleExactAlarms(this.getMainFragment().requireContext())
                        ) {
                            val records = AlarmRecord.getAlarms(
                                this.getMainFragment().requireContext().getContentResolver(),
                                null,
                                arrayOfNulls<String?>(1)
                            )
                            val iterator = records.iterator()

                            while (iterator.hasNext()) {
                                if ((iterator.next() as AlarmRecord).enabled) {
                                    val guide: TimedGuide = ExactAlarmPermissionGuide(this)
                                    guide.autoLaunch = true
                                    this.startGuide(guide)
                                    return true
                                }
                            }
                        }

                        // Migration is the last option; when it cannot show, no promo guide runs
                        // and the method returns false.
                        val migrationContext = this.getMainFragment().requireContext()
                        if (MigrationGuide.canShowMigrationWizard(migrationContext)) {
                            this.startGuide(MigrationGuide(this))
                            return true
                        } else {
                            return false
                        }
                    }
                }
            }
        }
    }

    /**
     * The Boolean is dropped, since after a swipe the welcome or startup guide is started only for
     * its effect.
     */
    protected override fun onSwipeDone() {
        this.isLocationGuideNeeded()
    }

    /**
     * With the welcome guide available, the startup guides wait for stateListener. True is
     * returned at once because a guide was started.
     */
    protected override fun isLocationGuideNeeded(): Boolean {
        if (WelcomeGuide.isAvailable()) {
            val guide: Guide = WelcomeGuide(this)
            guide.finishEvent.addListener(this.stateListener)
            startGuide(guide)
            return true
        } else {
            return this.showStartupGuide()
        }
    }

    /**
     * The update guide needs both the fragment's update controller and a release not yet offered.
     * Otherwise the inspector guide runs until it is marked shown, unless the inspector is already
     * visible. The fallback path returns false even though it calls showFallbackGuide.
     */
    private fun showStartupGuide(): Boolean {
        if (this.getMainFragment().getUpdateController() != null && AppUpdateGuide.needsUpdate()) {
            startGuide(AppUpdateGuide(this))
            return true
        } else {
            if (!AppOptions.isInspectorGuideShown() && !UiOptions.Hud.inspector.isVisible) {
                this.startInspectorGuide()
                return true
            } else {
                this.showFallbackGuide()
                return false
            }
        }
    }

    private fun showUpdatePromo(): Boolean {
        // The tip id is the landscape id plus "-update"; isTipShown checks it and setFeatureId
        // receives it below.
        val tipId = "com.yowindow.ocean" + "-update"
        if (!AppOptions.isTipShown(tipId) && AppOptions.getFirstVersionCode() <= 1045) {
            val guide = NewLandscapeGuide(this, "com.yowindow.ocean", "ocean_promo_512")
            val card = guide.getButtons()
            card.setBadgeText(Localizer.translate("Updated"))
            // The result of getOrNull is cast without a null check, so a missing entry throws
            // here, and checkNotNull requires a manifest name.
            val info = LandscapeInfoCollection.getOrNull("com.yowindow.ocean") as LandscapeInfo
            val name = checkNotNull(info.manifest.name)
            card.setTitle(Localizer.translate(name) + " - " + Localizer.translate("Updated"))

            card.setMessage("🐳⛵\uD83D\uDEF3\uFE0F " + Localizer.translate("Fish and ships"))
            guide.setFeatureId(tipId)
            startGuide(guide)
            return true
        } else {
            return false
        }
    }

    private fun showStorageWarning() {
        // The box starts checked, so pressing OK without touching it keeps the warning enabled.
        val date = View.inflate(this.getMainFragment().getActivity(), LayoutRes.alertCheckbox, null)
        val checkbox = date.findViewById<View>(AppResources.id.alert_checkbox) as CheckBox
        checkbox.isChecked = true
        checkbox.text = Localizer.translate("Show again")
        val dialog = AlertDialog.Builder(this.getMainFragment().getActivity())
        dialog.setMessage(
            Localizer.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
        ).setView(date).setCancelable(true).setTitle(Localizer.translate("YoWindow installed on an external storage."))
            .setPositiveButton(
                "OK"
            ) { dialog, which -> AppOptions.setExternalStorageWarningEnabled(checkbox.isChecked) }
        // Only OK writes the option; cancelling the dialog leaves the setting unchanged.
        dialog.create().show()
    }

    /**
     * The Open button selects landscapeId in the main fragment's window, passing title, message
     * and id on as given, null included.
     */
    fun showOpenDialog(title: String?, message: String?, landscapeId: String?) {
        val builder = AlertDialog.Builder(this.getMainFragment().getActivity())
        builder.setTitle(title).setMessage(message).setCancelable(true)
            .setIcon(AppResources.mipmap.ic_launcher)
            .setPositiveButton(Localizer.translate("Open")) { dialog, which ->
                this@AndroidGuideChain.getMainFragment().win.selectLandscape(landscapeId, false)
            }
        builder.create().show()
    }

    /**
     * The Update button opens the store page through StoreLauncher with the fragment's activity.
     */
    fun showUpdateDialog(title: String?) {
        val message = Localizer.translate("You need to update YoWindow")
        val builder = AlertDialog.Builder(this.getMainFragment().getActivity())
        builder.setMessage(message).setCancelable(true).setIcon(AppResources.mipmap.ic_launcher)
            .setTitle(title).setPositiveButton(Localizer.translate("Update")) { dialog, which ->
                val activity = this@AndroidGuideChain.getMainFragment().requireActivity()
                StoreLauncher.openStorePage(activity)
            }
        builder.create().show()
    }

    /**
     * Used for the external storage warning. It shows the dialog and dismisses itself straight
     * away, so the guide ends while the dialog's OK handler works on its own.
     */
    private inner class HostGuide(host: AndroidGuideChain) : TimedGuide(host) {
        override fun onTimerLaunched() {
            showStorageWarning()
            this.dismiss()
        }
    }
}

/** The guide controller of the main window: AndroidWindow makes it, guides and the notification handler reach it under this name. */
typealias AndroidGuideController = AndroidGuideChain

/**
 * The chain's storage permission step (it stands here so that it comes into the build with the
 * chain). When it is needed and what it asks are shown nowhere in the project (README), so it is
 * never needed, and once launched it ends at once.
 */
class StoragePermissionGuide(host: AndroidGuideChain) : TimedGuide(host) {
    override fun onTimerLaunched() {
        dismiss()
    }

    companion object {
        fun isNeeded(context: Context): Boolean = false
    }
}
