/*
 * Keeps the wallpaper preferences as a singleton node with five boolean switches and four child
 * nodes. doReadJson fills each switch with a per-key default, and doWriteJson hands
 * setBooleanWithDefault the same defaults. The lock switch's default depends on lock-screen
 * support and the SDK level. The shift child leaves its value open, falling back to a computed
 * default until one is set or read.
 */
package app.alarm

import android.os.Build
import config.FeatureFlags
import config.FeatureFlags as SystemFlags
import app.provider.DisplayDensity
import util.json.JsonUtils
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object WallpaperOptions : OptionsNode("wallpaper") {

    @JvmStatic
    var isDynamic: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isCentered: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Starts from isLockSupported(), the same value used as the read and write default, so the
     * initial value, the read default and the write default agree on a given device.
     */
    @JvmStatic
    var isLock: Boolean = isLockSupported()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isDarkGlass: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isDarkStatusBarBackground: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    val parallaxOptions = ParallaxOptions()
    @JvmField
    val soundOptions = SoundOptions2()
    @JvmField
    val shiftOptions = ShiftOptions()
    @JvmField
    val inspectorOptions = InspectorOptions()

    init {
        addChild(parallaxOptions)
        addChild(soundOptions)
        addChild(shiftOptions)
        addChild(inspectorOptions)
    }

    /**
     * SystemFlags and FeatureFlags are one import under two names. The result is true only when
     * lock screens are supported and the SDK is Q or later, e.g. false on Android P even with
     * lock-screen support.
     */
    private fun isLockSupported() = SystemFlags.supportsLockScreen() && FeatureFlags.sdkInt() >= Build.VERSION_CODES.Q

    override fun doReadJson(json: JsonObject?) {
        isDynamic = JsonUtils.getBoolean(json, "dynamic", true)
        isCentered = JsonUtils.getBoolean(json, "centered", true)
        isLock = JsonUtils.getBoolean(json, "lock", isLockSupported())
        isDarkGlass = JsonUtils.getBoolean(json, "darkGlass", false)
        isDarkStatusBarBackground = JsonUtils.getBoolean(json, "darkStatusBarBackground", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.setBooleanWithDefault(parent, "dynamic", isDynamic, true)
        JsonUtils.setBooleanWithDefault(parent, "centered", isCentered, true)
        // The default is recomputed on each write, so it follows the current device and SDK check
        // rather than a value captured at startup.
        JsonUtils.setBooleanWithDefault(parent, "lock", isLock, isLockSupported())
        JsonUtils.setBooleanWithDefault(parent, "darkGlass", isDarkGlass, false)
        JsonUtils.setBooleanWithDefault(parent, "darkStatusBarBackground", isDarkStatusBarBackground, true)
    }

    class ParallaxOptions : OptionsNode("parallax") {

        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "enabled", isEnabled, false)
        }
    }

    /**
     * Holds one float volume that defaults to 0f on read and is written by setFloat without a
     * default argument, unlike the boolean fields.
     */
    class SoundOptions2() : OptionsNode("sound") {
        var volume: Float = 0f
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonUtils.getFloat(json, "volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setFloat(parent, "volume", volume)
        }

        companion object
    }

    /**
     * The value is stored only after it was set or read from json;
     * until then the default depends on the display check and the
     * "wallpaper_full_screen_default" remote-config flag.
     */
    class ShiftOptions : OptionsNode("shift") {
        /**
         * Tells whether storedEnabled holds a real choice; while this is false, isEnabled reports
         * isDefaultEnabled instead.
         */
        private var hasStoredEnabled: Boolean = false
        private var storedEnabled: Boolean = false

        /**
         * Evaluated on every read: true when the display is high density or the remote flag is
         * off, so it is false only for a display that is not high density while the flag is on.
         */
        private val isDefaultEnabled: Boolean
            get() {
                val fullScreenDefault = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
                return DisplayDensity.isHighDensity() || !fullScreenDefault
            }

        var isEnabled: Boolean
            get() = if (hasStoredEnabled) storedEnabled else isDefaultEnabled
            set(value) {
                // Compares with the effective value, so setting the current default stores nothing
                // and the default keeps tracking the flag. E.g. with a default of true, set(true)
                // returns here, while set(false) stores false and calls invalidate.
                if (isEnabled == value) return
                hasStoredEnabled = true
                storedEnabled = value
                invalidate()
            }

        override fun doReadJson(json: JsonObject?) {
            // The key's presence decides whether the value counts as stored; a json without
            // "enabled" leaves storedEnabled false and unused.
            hasStoredEnabled = json?.containsKey("enabled") == true
            storedEnabled = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Nothing is written while no value is stored, so the next read falls back to the
            // computed default again.
            if (hasStoredEnabled) JsonUtils.setBoolean(parent, "enabled", storedEnabled)
        }
    }

    class InspectorOptions : OptionsNode("inspector") {

        var isVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtils.getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.setBooleanWithDefault(parent, "visible", isVisible, false)
        }
    }

}
