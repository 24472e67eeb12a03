package app.menu

import app.billing.Purchase
import callback.Callback2
import yo.ui.settings.core.SwitchSettingsItem as BooleanItem
import yo.ui.settings.core.GroupSettingsItem as GroupItem
import yo.ui.settings.core.IntSettingsItem as SliderItem
import yo.ui.settings.core.ClickableSettingsItem as SwitchItem
import i18n.Localizer
import config.FeatureFlags
import app.store.CoreModel
import app.store.StoreType as Store
import units.UnitFormatter
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions

class GeneralSettingsPage : SettingsPage() {
    /**
     * Uses the currently selected units as its summary, which UnitFormatter recomputes each time
     * update runs.
     */
    class UnitsItem(text: String) : SwitchItem("units", text) {
        override fun update() {
            val text = UnitFormatter.formatCurrentUnits()
            this.setSummary(text)
        }
    }

    /**
     * Visibility is read again from DebugOptions on every update instead of being fixed when the
     * item is built.
     */
    class DebugItem() : SwitchItem("debug", "Debug") {
        override fun update() {
            isVisible = DebugOptions.isDebugMode
        }
    }

    private var onSettingsChanged: Callback2? = null

    override val title: String = Localizer.settingsLabel()

    /**
     * Null when the billing model holds no purchase; the two subscription entries branch on this.
     */
    private fun getBillingPurchase(): Purchase? {
        return YoModel.billingModel.purchase
    }

    private fun isSubscriptionActive(): Boolean {
        return YoModel.licenseManager.isSubscriptionPowered
    }

    private fun applyParallaxEffect(enabled: Boolean) {
        AppOptions.getParallax().isEnabled = enabled
    }

    /**
     * For a free license the switch is set back to checked and UiOptions is left unchanged;
     * otherwise the new value is stored in UiOptions. The page parameter supplies the callback,
     * and buildItems passes this page.
     */
    private fun applyCopyrightBar(item: BooleanItem, page: GeneralSettingsPage, it: Boolean) {
        if (YoModel.licenseManager.isFree) {
            // Free users can't hide the bar, so the switch goes back on.
            item.checkedProperty().setValue(true)
            val callback = page.onSettingsChanged
            if (callback != null) {
                callback.invoke()
            }
        } else {
            UiOptions.toShowCopyrightBar = it
        }
    }

    /**
     * The stored value is read back from the item's checked property, not from the parameter, and
     * is passed as a nullable Boolean.
     */
    private fun applyFullScreen(item: BooleanItem, it: Boolean) {
        AppOptions.setFullScreen(item.checkedProperty().getValue() as Boolean?)
    }

    /**
     * Converts the slider's whole percentage back to the fraction kept in SoundOptions, reversing
     * the times-100 used when seeding the slider; for example 40 becomes 0.4.
     */
    private fun applyVolume(v: Int) {
        SoundOptions.volume = v / 100f
    }

    fun setOnSettingsChanged(callback: Callback2?) {
        onSettingsChanged = callback
    }

    override fun buildItems() {
        // Clearing first removes the items and listeners from any earlier build, so repeated
        // builds do not duplicate entries.
        this.clear()
        val menu = GroupItem("main", null)
        this.addItem(menu)

        // This variable is reused for many clickable entries in turn; on non-Android builds its
        // first assignment is the weather entry.
        var downloadNewVersionItem: SwitchItem

        var item: BooleanItem
        if (FeatureFlags.isAndroid()) {
            downloadNewVersionItem =
                SwitchItem("download_new_version", Localizer.translate("Download new version!"))
            downloadNewVersionItem.setSummary(Localizer.translate("You need to update YoWindow"))
            downloadNewVersionItem.setDividerVisible(false)
            // Shown only when remote config reports a newer release and the current store is not
            // the one excluded here.
            downloadNewVersionItem.isVisible = (
                YoModel.remoteConfig.isNewReleaseAvailable && CoreModel.store !== Store.HUAWEI
            )
            downloadNewVersionItem.setClickable(true)
            menu.addChild(downloadNewVersionItem)
        }

        if (FeatureFlags.isAndroid()) {
            val item1: SwitchItem = SwitchItem("subscription", Localizer.translate("Subscription"))
            item1.setDividerVisible(false)


            // Shown when a subscription powers the license but no billing purchase is recorded. It
            // also needs either the temporary-unlimited-ru state to be off or the user to be a
            // temporary unlimited user.
            item1.isVisible = (
                isSubscriptionActive() && getBillingPurchase() == null && (!YoModel.licenseManager.isTemporaryUnlimitedRu || YoModel.billingModel.isTemporaryUnlimitedUser())
            )

            // Clickable unless the license manager reports that the temporary-unlimited-ru user is
            // unable to pay.
            item1.setClickable(!YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu)
            // Added at page level, not inside the main group; findItem still finds it because it
            // searches top-level items too.
            this.addItem(item1)

            downloadNewVersionItem = SwitchItem("get_full_version", Localizer.translate("Get Full Version"))
            downloadNewVersionItem.setSummary(
                (Localizer.translate("No ads") + ". " + Localizer.translate("Remove limitations")) + "."
            )
            downloadNewVersionItem.setDividerVisible(false)
            // Visible for free licenses with premium enabled, then forced hidden when a
            // subscription is active, so an active subscription always wins.
            downloadNewVersionItem.isVisible = (
                YoModel.licenseManager.isFree && CoreModel.isPremiumEnabled()
            )
            if (this.isSubscriptionActive()) {
                downloadNewVersionItem.isVisible = false
            }
            downloadNewVersionItem.setClickable(true)
            menu.addChild(downloadNewVersionItem)
        }
        if (FeatureFlags.isAndroid()) {
            downloadNewVersionItem =
                SwitchItem("notification", Localizer.translate("Notifications"))

            downloadNewVersionItem.isVisible = CoreModel.isPrivacyAllowed()
            downloadNewVersionItem.setSummary(Localizer.translate("Temperature in Status Bar"))
            downloadNewVersionItem.setDividerVisible(false)
            downloadNewVersionItem.setClickable(true)
            menu.addChild(downloadNewVersionItem)

            downloadNewVersionItem = SwitchItem("wallpaper", "Android " + Localizer.translate("Wallpaper"))
            downloadNewVersionItem.setDividerVisible(false)
            downloadNewVersionItem.isVisible = CoreModel.isNotAmazonAllowed()

            // Clickability copies visibility, so a hidden wallpaper entry cannot be clicked
            // either.
            downloadNewVersionItem.setClickable(downloadNewVersionItem.isVisible)
            menu.addChild(downloadNewVersionItem)
        }

        if (FeatureFlags.isAndroid()) {
            downloadNewVersionItem =
                SwitchItem("alarm_clock", Localizer.translate("Alarm Clock"))
            downloadNewVersionItem.isVisible = CoreModel.isNotRestrictedRegion()
            downloadNewVersionItem.setSummary(Localizer.translate("Wake up with YoWindow"))
            downloadNewVersionItem.setDividerVisible(false)
            downloadNewVersionItem.setClickable(true)
            menu.addChild(downloadNewVersionItem)
        }

        var sliderItem: SliderItem
        var menuSound = GroupItem("sound_category", Localizer.translate("Sound"))
        this.addItem(menuSound)

        sliderItem = SliderItem("sound")
        sliderItem.setDividerVisible(false)
        // The stored fraction is scaled to a percentage and truncated, so a volume of 0.567 seeds
        // the slider at 56.
        sliderItem.valueProperty().setValue((SoundOptions.volume * 100).toInt())
        // The listener is attached after seeding, so the initial value is not written back.
        sliderItem.valueProperty().add { v -> this.applyVolume(v as Int) }
        menuSound.addChild(sliderItem)

        var menuWeather = GroupItem("weather_category", Localizer.translate("Weather"))
        this.addItem(menuWeather)

        downloadNewVersionItem = SwitchItem("weather", Localizer.translate("Weather"))
        downloadNewVersionItem.setDividerVisible(false)
        downloadNewVersionItem.setClickable(true)
        menuWeather.addChild(downloadNewVersionItem)

        var currency = Localizer.translate("Units")
        var currencyItem = UnitsItem(currency)
        currencyItem.setDividerVisible(false)
        currencyItem.setClickable(true)
        menuWeather.addChild(currencyItem)

        var menuView: GroupItem = GroupItem("view", Localizer.translate("View"))
        this.addItem(menuView)

        // parallaxDisabled refers to the AppOptions object and supplies the initial parallax and
        // full screen values.
        var parallaxDisabled = AppOptions
        item = BooleanItem("parallax_effect", Localizer.translate("Parallax effect"))
        item.setSummary(Localizer.translate("An illusion of 3D space when you tilt the device"))
        item.setDividerVisible(false)
        item.isVisible = CoreModel.isNotSber()
        item.checkedProperty().setValue(parallaxDisabled.getParallax().isEnabled)
        item.checkedProperty().add { v -> this.applyParallaxEffect(v as Boolean) }
        menuView.addChild(item)

        item = BooleanItem("show_copyright_bar", Localizer.translate("Show links bar at the bottom"))
        // Free users see a summary saying the option needs the full version, and applyCopyrightBar
        // reverts any toggle they make.
        if (YoModel.licenseManager.isFree) {
            item.setSummary(Localizer.translate("Available in Full Version"))
        }
        item.checkedProperty().setValue(UiOptions.toShowCopyrightBar)
        // A val copy is captured so the listener always reverts this switch, even though item is
        // reassigned afterwards on Android.
        val copyrightBarItem = item
        item.checkedProperty().add { v -> this.applyCopyrightBar(copyrightBarItem, this, v as Boolean) }
        menuView.addChild(item)

        if (FeatureFlags.isAndroid()) {
            item = BooleanItem("full_screen", Localizer.translate("Full Screen"))
            item.isVisible = !CoreModel.isSberStore()
            item.setDividerVisible(false)
            item.checkedProperty().setValue(parallaxDisabled.isFullScreen())
            item.checkedProperty().add { it -> this.applyFullScreen(item, it as Boolean) }
            menuView.addChild(item)
        }
        var childNodes = menuView.items
        // The view group stays visible only if at least one of its children is visible; otherwise
        // the whole group is hidden.
        val viewEnabled = childNodes.any { it.isVisible() }
        menuView.isVisible = viewEnabled

        var menuMore = GroupItem("more", Localizer.translate("More"))
        this.addItem(menuMore)

        downloadNewVersionItem = SwitchItem("advanced", Localizer.translate("Advanced"))
        downloadNewVersionItem.setDividerVisible(false)
        downloadNewVersionItem.setClickable(true)
        menuMore.addChild(downloadNewVersionItem)

        if (FeatureFlags.isAndroid()) {
            downloadNewVersionItem = SwitchItem("widgets", Localizer.translate("Widgets"))
            downloadNewVersionItem.setDividerVisible(false)
            downloadNewVersionItem.isVisible = CoreModel.isNotAmazonNotIos()

            // Clickability copies visibility, so a hidden widgets entry cannot be clicked.
            downloadNewVersionItem.setClickable(downloadNewVersionItem.isVisible)
            menuMore.addChild(downloadNewVersionItem)
        }

        if (FeatureFlags.isAndroid()) {
            val item1: SwitchItem =
                SwitchItem("subscription_settings", Localizer.translate("Subscription"))
            item1.setDividerVisible(false)

            // Visible only with an active subscription that has a billing purchase whose service
            // id is neither of the two excluded ids, in a store that is neither of the two
            // excluded stores.
            item1.isVisible = (
                isSubscriptionActive() && getBillingPurchase() != null && getBillingPurchase()?.serviceId != "rustore" &&
                        getBillingPurchase()?.serviceId != "rustore_new" && (CoreModel.store !== Store.RUSTORE && CoreModel.store !== Store.APPBAZAR)
            )
            // Clickable only when the billing model reports an unlimited subscription, which
            // visibility does not check.
            item1.setClickable(YoModel.billingModel.isUnlimitedSubscribed)
            menuMore.addChild(item1)
        }

        if (FeatureFlags.isAndroid()) {
            downloadNewVersionItem = SwitchItem("rate", Localizer.translate("Rate YoWindow"))
            downloadNewVersionItem.isVisible = CoreModel.isNotSberStore()
            downloadNewVersionItem.setDividerVisible(false)
            downloadNewVersionItem.setClickable(true)
            menuMore.addChild(downloadNewVersionItem)
        }

        downloadNewVersionItem = SwitchItem("about", Localizer.translate("About"))
        downloadNewVersionItem.setDividerVisible(false)
        downloadNewVersionItem.setClickable(true)
        menuMore.addChild(downloadNewVersionItem)

        downloadNewVersionItem =
            SwitchItem("subscription_for_people", Localizer.translate("Get Full Version"))
        downloadNewVersionItem.setSummary(
            (Localizer.translate("No ads") + ". " + Localizer.translate("Remove limitations")) + "."
        )
        downloadNewVersionItem.setDividerVisible(false)
        // Shown only to free users with premium enabled while the temporary-unlimited-ru state is
        // on and the user is not already a temporary unlimited user.
        downloadNewVersionItem.isVisible = (
            YoModel.licenseManager.isFree && CoreModel.isPremiumEnabled() && YoModel.licenseManager.isTemporaryUnlimitedRu
            && !YoModel.billingModel.isTemporaryUnlimitedUser()
        )
        downloadNewVersionItem.setDividerVisible(false)
        // Although it is built after the More entries, this entry goes into the main group and is
        // appended after that group's earlier children.
        menu.addChild(downloadNewVersionItem)

        // Always added to the More group, and DebugItem.update decides whether it is shown.
        val item1: DebugItem = DebugItem()
        item1.setDividerVisible(false)
        item1.setClickable(true)
        menuMore.addChild(item1)
    }

    override fun onDispose() {}

    companion object {
    }
}
