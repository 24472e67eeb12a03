/*
 * Assembles diagnostic text about the app's state and hands it to the native UI as a prefilled
 * support message, either as a short report or as a detailed one. Both public entry points build a
 * one-line subject from device, edition, location, weather provider, server, landscape and GPS
 * facts. The detailed path also builds a long body with display metrics, the pending URL, an
 * optional log, settings and options JSON, and location dumps, and then records the subject
 * through Log2. Subclasses supply buildExtraInfo for the body and buildExtraSummary for the
 * subject. Both paths throw when the window's current location does not resolve.
 */
package app.task2

import app.display.DisplayScale
import i18n.Localizer
import app.location.LocationRepository
import app.log.Log2
import app.http.transfer.InternetLockManager as NetworkState
import config.FeatureFlags
import app.platform.RecentItemsController as RecentItemSource
import app.server.ServerUrlConfig
import app.store.CoreModel
import app.store.StoreKeys
import time.TimeUtils
import app.util.Clock
import app.weather3.WeatherManager
import rs.core.MpLogger
import util.json.JsonUtils
import app.util.BuildConfig
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

abstract class ErrorReporter(private val win: AppWindow) {

    /**
     * Short platform tag placed right after the model name in the subject; Android is checked
     * first, so it wins if both flags were set.
     */
    private fun platformName(): String {
        if (FeatureFlags.isAndroid()) {
            return "A"
        }
        if (FeatureFlags.isIos()) {
            return "iOS"
        }
        return "?"
    }

    /**
     * Builds the detailed body and throws IllegalStateException when the window's location has no
     * resolved id; LocationRepository.requireById must also find that id. Sections are appended in
     * a fixed order: key=value header, pending URL line, subclass extras, optional log, settings,
     * options JSON, home watcher JSON and finally the repository's string form.
     */
    private fun buildSystemInfo(): String {
        val model = YoModel
        val locationManager = model.locationManager
        val locationId = win.getWindowModel().model.getResolvedId() ?: error("Required value was null.")
        val locationInfo = LocationRepository.requireById(locationId)
        val now = TimeUtils.now()
        val moment = TimeUtils.toLocalTime(now, locationInfo.offset)
        val store = CoreModel.store
        var sdkVersion = FeatureFlags.sdkInt()
        val serverUrl = ServerUrlConfig.buildServerUrl()
        val density = FeatureFlags.getScale()
        val dpi = FeatureFlags.dpi()
        val dpiStorage = BuildConfig.getDpiDirs()
        val dpiId = BuildConfig.getDpiLabel(DisplayScale.instance.dpi)
        val screenWidth = FeatureFlags.screenWidth
        val screenHeight = FeatureFlags.screenHeight
        val clientId = AppPreferences.getClientId()
        // trimIndent strips the common indent so each key starts at column zero; the screen size
        // comes out as width x height, for example 1080x2400.
        var msg = """
            store=$store
            sdk_int=$sdkVersion
            serverUrl=$serverUrl
            density=$density, dpi=$dpi, dpiId=$dpiId, screen: $screenWidth${"x"}$screenHeight, clientId: $clientId
            """.trimIndent()
        msg = msg + win.pendingUrl + "\n"
        msg = msg + buildExtraInfo()
        // The log is included only when MpLogger collects into a string, capped by the limit
        // passed to buildLimitedLog; otherwise not even the header is written.
        msg += if (MpLogger.logToString)
            "\nlog...\n" + MpLogger.buildLimitedLog(100000)
        else
            ""
        msg += "\nSettings...\n"
        msg += RecentItemSource.dumpSettings()
        val options = model.options
        val json = options.toJson()
        // No separator is added here between the settings dump and the options JSON.
        msg += JsonUtils.stringify(json)
        // trimIndent drops the trailing blank line, so the following "Locations..." header is
        // appended with no newline added before it.
        msg += """
            LocationManager...
            ${locationManager.homeWatcher.toJson()}
            """.trimIndent()
        // Concatenating the repository object appends its toString output.
        msg += "Locations...\n" + LocationRepository
        return msg
    }

    /**
     * Builds the one-line subject: format text, SDK level plus edition suffix, manufacturer
     * (except on iOS), model, platform and build tag, resolved location id and name, then
     * space-separated flags and ids. Both the raw and the resolved location ids must be non-null,
     * or IllegalStateException is thrown.
     */
    private fun buildSubjectLine(format: String): String {
        val androidVersion = FeatureFlags.sdkInt()
        var selectedLocationController = win.getWindowModel().model
        val locationId = selectedLocationController.locationId ?: error("Required value was null.")
        val resolvedId = selectedLocationController.getResolvedId() ?: error("Required value was null.")
        val locationInfo = LocationRepository.requireById(resolvedId)
        val locationName = locationInfo.displayName
        var model = YoModel
        var licenseManager = model.licenseManager
        // The suffix is "f" for the free edition and "u" otherwise, with "s" added for an
        // unlimited subscription-powered license; for example, SDK 33 on a paid unlimited
        // subscription gives "33us".
        var suffix = if (CoreModel.isFreeEdition()) "f" else "u"
        if (licenseManager.isSubscriptionPowered) {
            suffix += if (licenseManager.isUnlimited) "s" else ""
        }
        var msg = "${format} ${androidVersion}${suffix}" + " "
        if (!FeatureFlags.isIos()) {
            msg += FeatureFlags.manufacturer() + ","
        }
        val buildTag = FeatureFlags.buildTag()
        val modelName = FeatureFlags.model()
        msg += "$modelName ${platformName()}${buildTag} $resolvedId $locationName"
        if (locationInfo.isAuto) {
            msg += " auto"
        }
        msg += " " + StoreKeys.storeKey(CoreModel.store)
        msg += " " + Localizer.currentLocale()
        msg += " " + CoreModel.getCurrentHost()
        // "(m)" marks a configured user root domain, and " ilocked" below marks a locked network
        // state.
        if (AppPreferences.getUserRootDomain() != null) {
            msg += "(m)"
        }
        if (NetworkState.isLocked()) {
            msg += " ilocked"
        }
        var locationManager = model.locationManager
        var currentProvider = WeatherManager.providerForLocation(locationId, "current")
        var forecastProvider = WeatherManager.providerForLocation(locationId, "forecast")
        // When forecast and current use the same named provider, or current uses its nowcasting
        // variant, one short tag replaces the separate entries; any other pairing yields null.
        var providerStatus = if ("foreca" == forecastProvider) {
            if ("foreca" == currentProvider) " foreca" else if ("foreca-nowcasting" == currentProvider) " foreca-nowcasting" else null
        } else null
        var added = StringBuilder()
        if (providerStatus != null) {
            added.append(providerStatus)
        }
        else {
            if (currentProvider != null) {
                added.append(" current=").append(currentProvider)
            }
            // The forecast entry goes straight into msg while the current entry waits in the
            // builder, so forecast= appears before current= in the subject.
            if (forecastProvider != null) {
                msg += " forecast=" + forecastProvider
            }
        }
        msg += added.toString()
        val station = locationInfo.getStation()
        if (station != null) {
            msg += " station=" + station.id
        }
        msg += " s:" + ServerUrlConfig.serverName
        msg += buildExtraSummary()
        msg += " n=" + AppPreferences.getActivitySessionCount()
        val landscapeManager = model.landscapeManager
        // A landscape is named only when it differs from the default: "#random" becomes "#random/"
        // plus the short id it resolved to, a landscape URL becomes "#" plus its short id, and
        // anything else uses its manifest name, or "picture landscape" when no manifest is known.
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        var resolvedLandscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        if (landscapeId != landscapeManager.getDefaultLandscapeId()) {
            var landscapeName = if ("#random" == landscapeId) {
                "#random/" + LandscapeServer.parseShortId(resolvedLandscapeId)
            } else if (LandscapeServer.isLandscapeUrl(resolvedLandscapeId)) {
                "#" + LandscapeServer.parseShortId(resolvedLandscapeId)
            } else {
                val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
                val manifest = landscapeInfo?.manifest
                // A manifest without a name throws IllegalStateException instead of falling back.
                if (manifest != null) manifest.name ?: error("Required value was null.") else "picture landscape"
            }
            msg += " $landscapeName"
        }
        // Coordinates are added only while geolocation is active, each with four decimals;
        // latitude 55.75 becomes 55.7500.
        if (locationManager.isGeoActive()) {
            val geolocation = locationManager.gpsLocator
            val latitude = Clock.format(geolocation.latitude, "%.4f")
            val longitude = Clock.format(geolocation.longitude, "%.4f")
            msg += " $latitude,$longitude"
        }
        return msg
    }

    /**
     * Body for the short report: the translated title, a translated request for details, then a
     * blank line so the user types below the prompt.
     */
    private fun buildDetailsText(): String {
        var msg = Localizer.translate("YoWindow Weather")
        msg += "\n" + Localizer.translate("What exactly went wrong?") + " " + Localizer.translate("We need a maximum of details.")
        msg += "\n"
        return msg + "\n"
    }

    /**
     * Hook whose text is inserted into the detailed body right after the pending URL line.
     */
    protected abstract fun buildExtraInfo(): String
    /**
     * Hook whose text lands in the subject after the server name and before the session count.
     */
    protected abstract fun buildExtraSummary(): String
    /**
     * Opens the native message only when payments are allowed, but in every case records the
     * client id and subject in Log2 and sends them with a synthetic exception.
     */
    fun sendDetailedReport() {
        val platform = if (FeatureFlags.isAndroid()) "android"
        else if (FeatureFlags.isIos()) "ios" else "support"
        // The recipient's local part is the platform name, falling back to "support" on other
        // platforms.
        val address = "$platform@mail.example"
        val subjectFormat = Localizer.appName() + " detailed report"
        val subject = buildSubjectLine(subjectFormat)
        val info = buildSystemInfo()
        if (CoreModel.isPaymentAllowed()) {
            win.nativeUi.canOpen(address, subject, info)
        }
        val log = Log2
        log.put("clientId", AppPreferences.getClientId())
        log.put("subject", subject)
        // Created only to carry the logged fields; it is never thrown.
        val exception = IllegalStateException("report")
        log.logException(exception)
        log.send()
    }

    /**
     * Uses the same subject builder with a prompt-only body and a fixed recipient; unlike the
     * detailed report it opens regardless of payment state and logs nothing.
     */
    fun sendReport() {
        val subject = buildSubjectLine(Localizer.translate("YoWindow Report"))
        val msg = buildDetailsText()
        win.nativeUi.canOpen("support@mail.example", subject, msg)
    }
}
