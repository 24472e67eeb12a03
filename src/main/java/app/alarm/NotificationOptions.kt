/*
 * Keeps the notification preferences as a tree of option nodes: top-level switches and a theme
 * live on this singleton, and four child nodes each carry one enable flag. doReadJson fills every
 * field from a JSON object with a per-key default, and doWriteJson puts the values back under the
 * same keys. Every boolean setter here passes the old and new value to invalidateOnChange before
 * storing, so assignments made while reading go through the same path as a user change, while
 * theme is a plain field with no such hook.
 */
package app.alarm

import app.store.CoreModel

import android.os.Build
import a2.DeviceFlags
import util.json.JsonUtils
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object NotificationOptions : OptionsNode("notification") {

    @JvmStatic
    var isForecastEnabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isEnableLandscapeNotifications: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isEnableOnLockScreen: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isEnabled2: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isSystemBlocked: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    var theme: String = "default"

    @JvmField
    val temperatureOptions = TemperatureOptions()
    @JvmField
    val alertsOptions = AlertsOptions()
    @JvmField
    val rainOptions = RainOptions()
    @JvmField
    val temperatureLeapOptions = TemperatureLeapOptions()

    init {
        addChild(temperatureOptions)
        addChild(alertsOptions)
        addChild(rainOptions)
        addChild(temperatureLeapOptions)
    }

    /** The notifications these options set are shown where the edition has notifications. */
    fun isSupported(): Boolean = CoreModel.hasNotifications()

    /**
     * True only when the licence manager reports both isFree and isTrial; it serves as the read
     * default for the forecast switch, so a free trial user with no "enableForecast" entry reads
     * as enabled.
     */
    private val isFreeTrialLicense: Boolean
        get() = YoModel.licenseManager.run { isFree && isTrial }

    /**
     * Each switch is read with its own default, and the theme goes through readTheme so that the
     * device and SDK checks run again on every load.
     */
    override fun doReadJson(json: JsonObject?) {
        isEnabled2 = JsonUtils.getBoolean(json, "enable", true)
        isEnableOnLockScreen = JsonUtils.getBoolean(json, "enableOnLockScreen", true)
        isForecastEnabled = JsonUtils.getBoolean(json, "enableForecast", isFreeTrialLicense)
        isSystemBlocked = JsonUtils.getBoolean(json, "systemBlocked", false)
        isEnableLandscapeNotifications = JsonUtils.getBoolean(json, "enableLandscapeNotifications", true)
        theme = readTheme(json)
    }

    /**
     * enableForecast and systemBlocked go through setBoolean, which takes no default argument,
     * while the other three flags pass the same default their read uses.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.setBooleanWithDefault(parent, "enable", isEnabled2, true)
        JsonUtils.setBooleanWithDefault(parent, "enableOnLockScreen", isEnableOnLockScreen, true)
        JsonUtils.setBoolean(parent, "enableForecast", isForecastEnabled)
        JsonUtils.setBoolean(parent, "systemBlocked", isSystemBlocked)
        JsonUtils.setBooleanWithDefault(parent, "enableLandscapeNotifications", isEnableLandscapeNotifications, true)
        JsonUtils.setString(parent, "theme", theme)
    }

    /**
     * Starts from the stored "theme" or "default", then applies two overrides in order. On devices
     * matched by the manufacturer and model checks, a missing key becomes "day". On Android Q or
     * later, the result is forced to "default". Example: a matched device on Android P with no
     * stored theme gets "day", a stored theme on P is kept, and either case on Q yields "default".
     */
    fun readTheme(json: JsonObject?): String {
        var theme = JsonUtils.getString(json, "theme", "default")
        // The manufacturer is lowercased so its substring checks ignore case, but Build.MODEL is
        // matched case-sensitively.
        val vendorId = Build.MANUFACTURER.lowercase()
        // On these devices a missing stored theme falls back to "day"
        val problemWithCustomBackgrounds = (vendorId.contains("huawei") && "Nexus" !in Build.MODEL && "Y" !in Build.MODEL)
                || vendorId.contains("letv")
                || (vendorId.contains("coolpad") || vendorId.contains("asus"))
                || vendorId.contains("lemobile")
                || vendorId.contains("nubia")
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && DeviceFlags.isRestricted)
        if (problemWithCustomBackgrounds) {
            // Only a missing key triggers the fallback; a null json counts as missing because the
            // safe call gives null, which is not equal to true.
            if (json?.containsKey("theme") != true) theme = "day"
        }
        // This runs after the device check, so on Android Q and later neither a stored theme nor
        // the "day" fallback survives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) theme = "default"
        return theme ?: "default"
    }

    /**
     * Child node under "temperature"; unlike the other three children, it reads and writes the key
     * "enable" rather than "enabled", with true as the default on both sides.
     */
    class TemperatureOptions : OptionsNode("temperature") {

        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enable", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "enable", isEnabled, true)
        }

        companion object
    }

    class TemperatureLeapOptions : OptionsNode("temperature_leap") {

        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "enabled", isEnabled, true)
        }

        companion object
    }

    class AlertsOptions : OptionsNode("alerts") {

        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "enabled", isEnabled, true)
        }

        companion object
    }


    class RainOptions : OptionsNode("rain") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "enabled", isEnabled, true)
        }

        companion object
    }
}
