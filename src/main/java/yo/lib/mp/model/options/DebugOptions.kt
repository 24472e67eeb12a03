/*
 * Holds debug settings as a singleton options node named "debug", with a nested "parallax" node
 * registered as its child. Every property setter passes the old and new value to
 * invalidateOnChange before storing the new one. doReadJson and doWriteJson map each property to a
 * JSON key. The debug node writes its booleans through setBooleanWithDefault, passing a default
 * for each. Parallax writes every value unconditionally, including its -1 and NaN defaults.
 */
package yo.lib.mp.model.options

import config.FeatureFlags
import app.geometry.Vec2
import app.store.CoreModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.MpLogger
import util.json.JsonUtils
import yo.core.options.OptionsNode

object DebugOptions: OptionsNode("debug") {
    /**
     * Read with JsonUtils.getString without a default and written back with setString, like
     * mapServerUrl.
     */
    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerUrl: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isDebugMode = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isSplashAdsDisabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isPanelVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isA: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isB: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isC: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isVisibilityVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isNanoMonitorVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Serves both as the initial value and as the fallback when "minHoursToFillScreen" is missing
     * from the JSON.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15
    var minHoursToFillScreen = MIN_HOURS_TO_FILL_SCREEN
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(o: JsonObject?) {
        // Every property here is reassigned from the JSON, so no earlier value survives a read.
        isPanelVisible = JsonUtils.getBoolean(o, "panel", false)
        isVisibilityVisible = JsonUtils.getBoolean(o, "visibility", false)
        // Defaults to true only when the feature is available and MpLogger.rd is set.
        isNanoMonitorVisible = JsonUtils.getBoolean(o, "nanoMonitor", FeatureFlags.isNanoMonitorAvailable() && MpLogger.rd)
        isA = JsonUtils.getBoolean(o, "a", false)
        isB = JsonUtils.getBoolean(o, "b", false)
        isC = JsonUtils.getBoolean(o, "c", false)
        // A missing "on" key turns debug mode on only when MpLogger.rd is set.
        isDebugMode = JsonUtils.getBoolean(o, "on", MpLogger.rd)
        isLandscapesLockingDisabled = JsonUtils.getBoolean(o, "isLandscapesLockingDisabled", isLandscapeLockingDisabledDefault())
        isSplashAdsDisabled = JsonUtils.getBoolean(o, "isSplashAdsDisabled", false)
        mapServerName = JsonUtils.getString(o, "mapServerName")
        mapServerUrl = JsonUtils.getString(o, "mapServerUrl")
        minHoursToFillScreen = JsonUtils.getInt(o, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(obs: MutableMap<String, JsonElement>) {
        JsonUtils.setBooleanWithDefault(obs, "panel", isPanelVisible, false)
        JsonUtils.setBooleanWithDefault(obs, "visibility", isVisibilityVisible, false)
        JsonUtils.setBooleanWithDefault(obs, "nanoMonitor", isNanoMonitorVisible, FeatureFlags.isNanoMonitorAvailable() && MpLogger.rd)
        JsonUtils.setBooleanWithDefault(obs, "a", isA, false)
        JsonUtils.setBooleanWithDefault(obs, "b", isB, false)
        JsonUtils.setBooleanWithDefault(obs, "c", isC, false)
        // The default passed for "on" is MpLogger.rd, matching the read default in doReadJson.
        JsonUtils.setBooleanWithDefault(obs, "on", isDebugMode, MpLogger.rd)
        JsonUtils.setBooleanWithDefault(obs, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtils.setBooleanWithDefault(obs, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtils.setString(obs, "mapServerName", mapServerName)
        JsonUtils.setString(obs, "mapServerUrl", mapServerUrl)
        JsonUtils.putInt(obs, "minHoursToFillScreen", minHoursToFillScreen)
    }

    @JvmField
    var parallax = Parallax

    /**
     * Initialized with the object, in declaration order; its default is the negation of the
     * CoreModel check in isLandscapeLockingDisabledDefault.
     */
    var isLandscapesLockingDisabled: Boolean = isLandscapeLockingDisabledDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    private fun isLandscapeLockingDisabledDefault(): Boolean {
        return !CoreModel.isNotRuStoreTv()
    }

    init {
        // addChild runs after the parallax field is assigned, because property initializers and
        // init blocks run in declaration order.
        addChild(parallax)
    }

    object Parallax: OptionsNode("parallax") {

        var isPanelVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * -1 for quality and NaN for focus and speedRps are also the defaults doReadJson uses when
         * a key is missing.
         */
        var quality: Int = -1
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var focus: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        /**
         * Null until a "radius" object is read; doWriteJson omits the key while it stays null.
         */
        var radius: Vec2? = null
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isRadiusLocked = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isSpeedVisible = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var speedRps = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(o: JsonObject?) {
            isPanelVisible = JsonUtils.getBoolean(o, "panel", false)
            isEnabled = JsonUtils.getBoolean(o, "enabled", false)
            quality = JsonUtils.getInt(o, "quality", -1)
            focus = JsonUtils.getFloat(o, "focus", Float.NaN)
            // When "radius" is absent, the current radius is kept, unlike the other properties,
            // which are all reassigned.
            val radius = JsonUtils.getJsonObject(o, "radius")
            if (radius != null) {
                this.radius = Vec2(JsonUtils.getFloat(radius, "x"), JsonUtils.getFloat(radius, "y"))
            }
            isRadiusLocked = JsonUtils.getBoolean(o, "radiusLock", false)
            isSpeedVisible = JsonUtils.getBoolean(o, "speedVisible", false)
            speedRps = JsonUtils.getFloat(o, "speedRps", Float.NaN)
        }

        override fun doWriteJson(obs: MutableMap<String, JsonElement>) {
            JsonUtils.setBoolean(obs, "panel", isPanelVisible)
            JsonUtils.setBoolean(obs, "enabled", isEnabled)
            JsonUtils.putInt(obs, "quality", quality)
            JsonUtils.setFloat(obs, "focus", focus)
            val radius = radius
            if (radius != null) {
                val radiusO = JsonUtils.getOrCreateMap(obs, "radius")
                // components[0] and components[1] are stored as x and y, the same keys doReadJson
                // uses to rebuild the Vec2.
                JsonUtils.setFloat(radiusO, "x", radius.components[0])
                JsonUtils.setFloat(radiusO, "y", radius.components[1])
            }
            JsonUtils.setBoolean(obs, "radiusLock", isRadiusLocked)
            JsonUtils.setBoolean(obs, "speedVisible", isSpeedVisible)
            JsonUtils.setFloat(obs, "speedRps", speedRps)
        }
    }
}
