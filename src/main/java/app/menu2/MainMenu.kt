/*
 * Builds the overflow menu model. rebuildItems fills a short primary list and the ordered
 * menuItems list from license and billing state, ad state, debug flags, feature flags, remote
 * config and the radar data for locationInfo. setVariant stores the variant and rebuilds, and
 * variant 2 adds the report-weather entry. locationInfo is lateinit and is read on every rebuild,
 * so it must be set before rebuildItems or setVariant runs. getItems returns the live menuItems
 * list.
 */
package app.menu2

import config.FeatureFlags
import i18n.Localizer
import app.location.LocationInfo
import app.random.RandomUtil
import app.store.CoreModel
import app.util.AdsState
import rs.core.MpLogger
import rs.lib.mp.ui.Actor
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.YoRadar

class MainMenu : Actor() {

    /**
     * Rebuilds immediately, so locationInfo must already be set.
     */
    fun setVariant(variantId: Int) {
        this.variant = variantId
        rebuildItems()
    }

    private val primaryItems = ArrayList<MenuItem2>()
    private val menuItems = ArrayList<MenuItem2>()

    private var variant = 1
    /**
     * Its rebuildItems runs at the start of every rebuildItems here.
     */
    val reporter = LandscapeSurpriseMenu(this)
    var wallpaperSupported: Boolean = false
    lateinit var locationInfo: LocationInfo
    var isCompact: Boolean = false
    var isExpanded: Boolean = false

    fun rebuildItems() {
        reporter.rebuildItems()
        // Both lists are cleared and refilled on each rebuild, never appended to.
        primaryItems.clear()
        var item = MenuItem2("update_weather", "refresh", Localizer.translate("Update Weather"))
        primaryItems.add(item)
        item = MenuItem2("surprises", "cake", Localizer.translate("Surprises"))
        primaryItems.add(item)
        if (FeatureFlags.isFullFeatured() && CoreModel.isNotRestrictedRegion()) {
            item = MenuItem2("alarm_clock", null, Localizer.translate("Alarm Clock"))
            primaryItems.add(item)
        }

        menuItems.clear()
        // The buy entry needs all of these: full-featured build, and either a free license outside
        // the temporary-unlimited RU case or a temporary-unlimited billing user. It also needs no
        // unable-to-pay RU state, premium enabled, no trial, and no ad playing or paused.
        if (FeatureFlags.isFullFeatured() && ((YoModel.licenseManager.isFree && !YoModel.licenseManager.isTemporaryUnlimitedRu) || YoModel.billingModel.isTemporaryUnlimitedUser()) && !YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu && CoreModel.isPremiumEnabled() &&
            !YoModel.licenseManager.isTrial && !AdsState.adPlaying && !AdsState.adsPaused
        ) {
            var buyUnlimitedText = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            // Picks one of four labels at random on each rebuild. extra keeps the untranslated
            // text of that choice.
            val random = RandomUtil.randomIndex(buyUnlimitedText)
            var text = buyUnlimitedText[random]
            text = Localizer.translate(text)
            item = MenuItem2("buy_unlimited", 3, "yowindow_circle", text)
            item.highlighted = true
            item.extra = buyUnlimitedText[random]
            val percent: Int =  YoModel.licenseManager.discountPercent
            // Sale mode replaces the label, colors and onSale flag. With discountPercent 30, "30"
            // is passed as the format argument.
            if (YoModel.licenseManager.isSaleMode) {
                item.label = Localizer.format("Sale! {0}% off", "" + percent)
                item.backgroundColor = 0xff2fa900
                item.textColor = 0xffffffff
                item.onSale = true
            }
            menuItems.add(item)
        }
        // Debug entries are added only when the logger's rd flag or debug mode is on.
        if (MpLogger.rd) {
            item = MenuItem2("email_log", null, Localizer.translate("EMail log"))
            item.badge = "\u2709\ufe0f"
            menuItems.add(item)
            if (FeatureFlags.isBeta()) {
                item = MenuItem2("email_widget_log", null, Localizer.translate("EMail widget log"))
                item.badge = "\ud83d\udce7"
                menuItems.add(item)
            }
        }
        if (MpLogger.rd || DebugOptions.isDebugMode) {
            item = MenuItem2("test", null, "Test")
            item.badge = "\ud83d\ude80"
            menuItems.add(item)
        }
        if (DebugOptions.isDebugMode || MpLogger.rd) {
            item = MenuItem2("debug", null, "Debug")
            item.badge = "\ud83c\udf5e"
            menuItems.add(item)
        }
        if (AdsState.debugEnabled) {
            if (AdsState.adPlaying) {
                menuItems.add(MenuItem2("store_shots", null, Localizer.translate("Store shots")))
            }
            if (AdsState.adsPaused) {
                menuItems.add(MenuItem2("video_capture", null, Localizer.translate("Video capture")))
            }
        }
        var text = Localizer.translate("Options")
        // When "Options" comes back unchanged from translation, the label shows "Settings". Other
        // translations are kept.
        if (text == "Options") text = "Settings"
        item = MenuItem2("settings", "settings", text)
        menuItems.add(item)

        // Added only for variant 2, with weather reports enabled, outside beta builds.
        if (variant == 2 && FeatureFlags.isWeatherReportEnabled() && !FeatureFlags.isBeta()) {
            item = MenuItem2("report_weather", "report_weater", Localizer.translate("Report Weather"))
            menuItems.add(item)
        }
        item = MenuItem2("weather", "cloud_queue_grey", Localizer.translate("Weather"))
        menuItems.add(item)
        item = MenuItem2("landscape", "landscape", Localizer.translate("Landscape"))
        menuItems.add(item)

        // Radar label and icon are looked up even when the entry is hidden.
        var showRadar = YoRadar.isRadarAvailable(locationInfo) && CoreModel.isNotAmazonRestricted()
        val label = YoRadar.findRadarLabel(locationInfo)
        val iconName = YoRadar.findRadarIconId(locationInfo)

        if (showRadar) {
            item = MenuItem2("radar", iconName, label)
            menuItems.add(item)
        }
        if (FeatureFlags.isFullFeatured() && CoreModel.isFullscreenAdAllowed()) {
            // The separator is added only together with Share.
            menuItems.add(MenuItem2.newSeparator())
            item = MenuItem2("share", "share", Localizer.translate("Share"))
            menuItems.add(item)
        }
        if (wallpaperSupported && CoreModel.isNotAmazonAllowed()) {
            item = MenuItem2("wallpaper", "wallpaper", Localizer.translate("Set As Wallpaper"))
            menuItems.add(item)
        }
        if (FeatureFlags.isFullFeatured() && CoreModel.isNotSberStore() && ((AppOptions.isRateForced()) || !AppOptions.isRated())) {
            text = Localizer.translate("Rate YoWindow")
            item = MenuItem2("rate", "heart", text)
            menuItems.add(item)
        }
        // The help id stays the same in both branches; only the icon and label differ.
        if (FeatureFlags.isBeta()) {
            item = MenuItem2("help", "send", Localizer.translate("Report issue"))
            menuItems.add(item)
        } else {
            item = MenuItem2("help", "ambulance", Localizer.translate("Problem?"))
            menuItems.add(item)
        }
        val notificationText = YoModel.remoteConfig.getString("overflow_notification_text")
        // Runs only for remote text that is neither empty nor null.
        if ("" != notificationText && null != notificationText) {
            val ad = YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            if (ad || YoModel.licenseManager.isFree) {
                // With overflow_notification_not_ad set, the entry uses style 0 for every user.
                // Otherwise it uses style 3 and appears only for free licenses.
                val style = if (ad) 0 else 3
                item = MenuItem2("notification", style, "yowindow_circle", Localizer.translate(notificationText))
                menuItems.add(item)
            }
        }
    }

    /**
     * Returns the live list, which the next rebuild overwrites.
     */
    fun getItems(): List<MenuItem2> {
        return menuItems
    }

    override fun onDispose() {
    }

    companion object MainMenuFactory
}
