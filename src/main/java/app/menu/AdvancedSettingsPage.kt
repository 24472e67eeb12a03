/*
 * Builds the advanced settings list as one main group of switches and clickable entries. Each
 * switch is seeded from AppOptions or the home location, and when toggled it writes back through a
 * private setter. Several entries are shown or hidden by license state, premium availability,
 * remote config flags or the current language. These checks run once for each build. Because
 * buildItems clears the page first, calling it again replaces the items instead of duplicating
 * them.
 */
package app.menu

import yo.ui.settings.core.SwitchSettingsItem as BooleanItem
import yo.ui.settings.core.GroupSettingsItem as GroupItem
import yo.ui.settings.core.ClickableSettingsItem as SwitchItem
import i18n.Localizer
import app.location.LocationRepository
import rs.core.MpLogger
import app.store.CoreModel
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class AdvancedSettingsPage : SettingsPage() {
    override val title: String = Localizer.translate("Advanced")

    /**
     * The setters below are what the switch listeners call, and each passes the new checked value
     * to the matching AppOptions entry.
     */
    private fun setFunEnabled(value: Boolean) {
        AppOptions.getSurprises().isEnabled = value
    }

    private fun setBetaUpdates(v: Boolean) {
        AppOptions.getBetaUpdates().setActive(v)
    }

    private fun setDeviceTimeForHome(value: Boolean) {
        AppOptions.setHomeDeviceTime(value)
    }

    private fun setExitConfirmation(value: Boolean) {
        AppOptions.setExitConfirmationEnabled(value)
    }

    private fun setNoAdsOnLaunch(value: Boolean) {
        AppOptions.setNoAdsOnLaunchEnabled(value)
    }

    private fun setAnimatePhotoLandscapes(value: Boolean) {
        AppOptions.setPhotoLandscapesAnimated(value)
    }

    override fun buildItems() {
        // Clearing first removes the items and change listeners from any earlier build, so a
        // rebuild does not stack duplicates.
        this.clear()
        val menu = GroupItem("main", null)
        this.addItem(menu)

        // parallaxDisabled refers to the AppOptions object itself and supplies most of the initial
        // switch values read below.
        val parallaxDisabled = AppOptions
        var item = BooleanItem("fun", Localizer.translate("I want to have fun"))
        item.setSummary(Localizer.translate("Enable surprises"))
        // The initial value is set before the listener is attached, so loading the stored state
        // does not call the setter.
        item.checkedProperty().setValue(parallaxDisabled.getSurprises().isEnabled)
        item.checkedProperty().add { e -> this.setFunEnabled(e as Boolean) }
        menu.addChild(item)

        item = BooleanItem("exit_confirmation", Localizer.translate("Exit confirmation"))
        val licenseManager = YoModel.licenseManager
        val free = licenseManager.isFree
        // Shown only to free-license users when premium is enabled; the switch is still built and
        // added while it is hidden.
        item.setVisible(free && CoreModel.isPremiumEnabled())
        item.checkedProperty().setValue(parallaxDisabled.isExitConfirmationEnabled())
        item.checkedProperty().add { e -> this.setExitConfirmation(e as Boolean) }
        menu.addChild(item)

        item = BooleanItem("no_ads_on_launch", Localizer.translate("Disable ads on app launch"))
        // Uses the same free-and-premium condition plus the remote config flag for a post-splash
        // interstitial, and any false term hides the switch.
        item.setVisible(
            licenseManager.isFree && CoreModel.isPremiumEnabled() && YoModel.remoteConfig.toShowPostSplashInterstitial()
        )
        item.checkedProperty().setValue(parallaxDisabled.isNoAdsOnLaunchEnabled())
        item.checkedProperty().add { e -> this.setNoAdsOnLaunch(e as Boolean) }
        menu.addChild(item)

        item =
            BooleanItem("animate_photo_landscapes", Localizer.translate("Animate photo-landscapes"))
        // Visibility follows a single remote config boolean key.
        item.setVisible(YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax"))
        item.checkedProperty().setValue(parallaxDisabled.isPhotoLandscapesAnimated())
        item.checkedProperty().add { e -> this.setAnimatePhotoLandscapes(e as Boolean) }
        menu.addChild(item)

        val serverSwitchItem: SwitchItem = SwitchItem("root_domain", Localizer.translate("Server"))
        // root is true only when the language code of the current locale is "ru"; for every other
        // language the Server entry is hidden.
        val root = Localizer.getLanguage(Localizer.currentLocale()) == "ru"
        serverSwitchItem.isVisible = root
        menu.addChild(serverSwitchItem)

        val advertisingItem: SwitchItem = SwitchItem("advertising", Localizer.translate("Advertising"))
        if (licenseManager.isFree && CoreModel.isPremiumEnabled()) {
            YoModel.ad.consentController
        }
        // The advertising item is always hidden.
        advertisingItem.isVisible = false
        menu.addChild(advertisingItem)

        item = BooleanItem("check_beta_updates", Localizer.translate("Check for beta version updates"))
        item.checkedProperty().setValue(parallaxDisabled.getBetaUpdates().isEnabled)
        item.checkedProperty().add { e -> this.setBetaUpdates(e as Boolean) }
        menu.addChild(item)

        val appGalaxySwitchItem: SwitchItem =
            SwitchItem("blocked_accounts", Localizer.translate("Blocked accounts"))
        // Both account entries depend on interstitials being allowed, and the shadow-banned entry
        // also needs MpLogger.rd.
        appGalaxySwitchItem.isVisible = CoreModel.isInterstitialAllowed()
        menu.addChild(appGalaxySwitchItem)

        val bannedSwitchItem: SwitchItem =
            SwitchItem("banned_accounts", Localizer.translate("Shadow-banned accounts"))

        bannedSwitchItem.isVisible = MpLogger.rd && CoreModel.isInterstitialAllowed()
        menu.addChild(bannedSwitchItem)

        val sendReportItem: SwitchItem = SwitchItem("send_report", Localizer.translate("Send report"))
        sendReportItem.isVisible = true
        menu.addChild(sendReportItem)

        item = BooleanItem(
            "show_device_time_for_home",
            Localizer.translate("Show device time for home location")
        )
        // requireById expects the home id to resolve to a location, and the checked state starts
        // from whether that location uses device time.
        val homeLocation = LocationRepository.requireById(YoModel.locationManager.getHomeId())
        item.checkedProperty().setValue(homeLocation.isUsingDeviceTime())
        var value = parallaxDisabled.getHomeDeviceTime()
        // A stored option, when present, overrides the location's own value. For example, a
        // location that uses device time but has a stored false gives an unchecked switch.
        if (value != null) {
            item.checkedProperty().setValue(value)
        }
        item.checkedProperty().add { e -> this.setDeviceTimeForHome(e as Boolean) }
        // Visible when the location uses device time or an explicit choice has been stored. A
        // location not using device time with no stored value leaves the switch hidden and
        // unchecked.
        item.setVisible(homeLocation.isUsingDeviceTime() || parallaxDisabled.getHomeDeviceTime() != null)
        menu.addChild(item)
    }

    companion object {
    }
}
