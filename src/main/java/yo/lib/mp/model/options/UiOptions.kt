/*
 * Holds UI preferences as a tree of OptionsNode singletons: UiOptions ("ui") owns Hud ("hud"), and
 * Hud owns Inspector, LocationSearchController and LandscapeOrganizer, each attached through
 * addChild in an init block. Each node fills its fields from its JSON object in doReadJson and
 * writes them back in doWriteJson. Field-backed setters either return early on an unchanged value
 * before calling invalidate, or pass the old and new values to invalidateOnChange. Hud visibility
 * lives in YoModel.settings rather than in a field, and Hud writes nothing to JSON.
 */
package yo.lib.mp.model.options

import config.FeatureFlags
import app.display.DisplayScale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import rs.lib.mp.pixi.DpiUtil
import time.TimeUtils
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel

object UiOptions : OptionsNode("ui") {
    var lastGeoLandscapeBindingRequestTimestamp = 0L
        set(value) {
            // The early return keeps a repeated assignment, such as each JSON read of the same
            // value, from invalidating the node.
            if (field == value) return
            field = value
            invalidate()
        }

    var toShowCopyrightBar = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    @JvmField
    val hud = Hud

    init {
        addChild(hud)
    }

    override fun doReadJson(json: JsonObject?) {
        // A missing key yields true, although the field starts as false, so the bar is shown after
        // any read of JSON that lacks this key.
        toShowCopyrightBar = JsonUtils.getBoolean(json, "toShowCopyrightBar", true)
        // The timestamp is stored as a formatted string and parsed back here; doWriteJson does the
        // reverse step with TimeUtils.formatTimestamp.
        lastGeoLandscapeBindingRequestTimestamp = TimeUtils.parseTime(JsonUtils.getString(json, "lastGeoLandscapeBindingRequestTimestamp"))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // The default true matches the one used in doReadJson, so both sides treat an absent key
        // the same way.
        JsonUtils.setBooleanWithDefault(parent, "toShowCopyrightBar", toShowCopyrightBar, true)
        JsonUtils.setString(parent, "lastGeoLandscapeBindingRequestTimestamp", TimeUtils.formatTimestamp(lastGeoLandscapeBindingRequestTimestamp))
    }

    @Suppress("PropertyName")
    object Hud : OptionsNode("hud") {
        const val VISIBLE = true

        @JvmField
        val inspector = Inspector

        @JvmField
        val locationSearchController = LocationSearchController

        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }

        /**
         * Backed by YoModel.settings under ui.hud.visible instead of a field, so the value
         * outlives JSON option reloads and reads as true when it was never set.
         */
        var isVisible: Boolean
            get() {
                return YoModel.settings.getBoolean("ui.hud.visible", true)
            }

            set(value) {
                // Unlike the field-backed setters, this one invalidates even when the value is
                // unchanged.
                YoModel.settings.putBoolean("ui.hud.visible", value)
                invalidate()
            }

        override fun doReadJson(json: JsonObject?) {
            // Only an explicit visible key overrides the setting; a JSON object without it leaves
            // the stored setting untouched.
            if (JsonUtils.hasKey(json, "visible")) isVisible = JsonUtils.getBoolean(json, "visible", true)
        }

        /**
         * Left empty because Hud visibility is persisted through settings, not JSON.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {}


        @Suppress("PropertyName")
        object Inspector : OptionsNode("inspector") {
            /**
             * Initialised from device checks when the object is first touched, so FeatureFlags and
             * DisplayScale must already be usable at that point.
             */
            var isVisible: Boolean = isVisibleByDefault()
                set(value) {
                    // The old value is passed before it is overwritten, so invalidateOnChange sees
                    // both the old and the new value.
                    invalidateOnChange(field, value)
                    field = value
                }

            var isPageChanged = false
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            /**
             * Scales a 271-unit inspector height by the display's DPI factor and compares it with
             * the screen height. With a factor of 2 this gives 542 px, about 0.39 of a 1400 px
             * screen, so the phone counts as tall; on an 1100 px screen the share is about 0.49,
             * so it does not.
             */
            private fun isTallPhone(): Boolean {
                val f = FeatureFlags
                if (!f.isPhone) return false
                val ctxt = DisplayScale.instance
                val heightPx = (271 * DpiUtil.instance.toScale(ctxt.dpi)).toInt()
                // Share of the screen height taken by the inspector
                val pw = heightPx.toFloat() / f.screenHeight
                return pw < 0.45f
            }

            /**
             * Tablets and TVs show the inspector by default; phones show it only when it takes
             * less than the 0.45 share.
             */
            private fun isVisibleByDefault() = isTallPhone() || FeatureFlags.isTablet || FeatureFlags.isTv()

            override fun doReadJson(json: JsonObject?) {
                isVisible = JsonUtils.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonUtils.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // Written without a default, so the saved value wins over the device-based default
                // on the next read.
                JsonUtils.setBoolean(parent, "visible", isVisible)
                JsonUtils.setBooleanWithDefault(parent, "pageChanged", isPageChanged, false)
            }
        }
        @Suppress("PropertyName")
        object LocationSearchController : OptionsNode("locationSearchController") {

            const val KEYBOARD_VISIBLE = true
            var isKeyboardVisible = KEYBOARD_VISIBLE
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                // An absent key falls back to KEYBOARD_VISIBLE, the same default used when
                // writing.
                val keyboardVisible = JsonUtils.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
                this.isKeyboardVisible = keyboardVisible
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtils.setBooleanWithDefault(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        @Suppress("PropertyName")
        object LandscapeOrganizer: OptionsNode("landscapeOrganizer") {
            var lastGeoLocationCityId: String? = null
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                // The JSON key is lastGeoLocationId, not the property name, and reading and
                // writing must keep using that same key.
                lastGeoLocationCityId = JsonUtils.getString(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtils.setString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }
    }
}
