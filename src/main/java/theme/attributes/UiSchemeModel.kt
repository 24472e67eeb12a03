/*
 * Computes the UI color scheme (colors and alphas) from the landscape, the weather and the sun's
 * elevation, and hands it to a ControlManager as its properties. attach registers a
 * landscape-change listener and a context-change listener and applies a scheme at once. Later
 * changes only invalidate a ValidateAction, whose callback runs applyScheme. applyScheme picks a
 * fixed twilight-based scheme for sky-less pictures, a single weather scheme when precipitation is
 * zero, or a blend of two weather schemes otherwise. Every pass writes into the same maps and
 * reuses one HslColor as scratch, so keys a fill does not write keep whatever an earlier pass left
 * there.
 */
package theme.attributes

import app.color.ColorUtil
import app.color.HslColor
import app.color.HslConverter
import app.thunder.ContextDelta
import app.ui.control.ControlManager
import config.FeatureFlags
import app.landscape4.LandscapeChangeEvent
import app.landscape4.LandscapeView3
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.thread.ValidateAction
import app.util.AdsState
import app.util.GuideGate

class  UiSchemeModel(
    private val uiManager: ControlManager,
    private val landscapeNest: LandscapeView3
)  {


    /**
     * The map assigned to uiManager.properties on every pass; the same instance is refilled each
     * time rather than rebuilt.
     */
    private val scheme = HashMap<String, Any?>()
    /**
     * Scratch target filled from the low cloud value when precipitation is non-zero; it is blend
     * input a.
     */
    private val dayScheme: HashMap<String, Any?> = HashMap()
    /**
     * Scratch target filled from the high cloud value when precipitation is non-zero; it is blend
     * input b.
     */
    private val nightScheme: HashMap<String, Any?> = HashMap()
    /**
     * Scratch HslColor that rgbToHsl writes into and hslToRgb reads from. The fill methods also
     * declare a local temp holding the sun's elevation, so this field is reached as this.temp
     * there.
     */
    private var temp = HslColor()

    /**
     * Base copied into the overcast scheme before its colors and alphas are overwritten.
     */
    private val baseScheme: HashMap<String, Any?> = UiSchemeModel.getDefaults()

    /**
     * Base for daytime non-overcast schemes; backgroundAlpha is 0.9 on a non-compact tablet and
     * 0.65 otherwise.
     */
    private val dayDefaults = HashMap<String, Any?>().apply {
        put("color", 0xffffff)
        put("alpha", 1f)
        put("minorColor", 0xffffff)
        val backgroundAlpha = if (FeatureFlags.isTablet && !AdsState.compactMode) 0.9f else 0.65f
        put("backgroundAlpha", backgroundAlpha)
        put("darkBackgroundAlpha", backgroundAlpha)
        put("backgroundColor", 0x5e97c2)
        put("darkBackgroundColor", 0x6186a3)
        put("highlightColor", 0x6a9343)
    }

    /**
     * Base for night schemes; its alpha of 0.6 is also the low end that overcast and twilight
     * alpha fade toward.
     */
    private val nightDefaults = HashMap<String, Any?>().apply {
        put("color", 0xeeeeee)
        put("alpha", 0.6f)
        put("minorColor", 0xeeeeee)
        put("backgroundAlpha", 0.55f)
        put("backgroundColor", 0x202020)
        put("darkBackgroundAlpha", 0.55f)
        put("darkBackgroundColor", 0x00000000)
        put("highlightColor", 0x6a9343)
    }

    /**
     * Listeners only call invalidate on this; its callback, onValidate, is what recomputes the
     * scheme.
     */
    private val controller = ValidateAction(::onValidate, "UiSchemeController")

    private val landscapeListener: (LandscapeChangeEvent) -> Unit = { _ ->
        validateController()
    }

    private val contextListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast throws if the delta is not a ContextDelta.
            val contextDelta = value.delta as ContextDelta
            if (contextDelta.all ||
                contextDelta.location ||
                contextDelta.weather ||
                contextDelta.season ||
                contextDelta.light ||
                contextDelta.isTimeChanged() ||
                contextDelta.isSkyChanged()
            ) {
                validateController()
            } else {
                // A null moment delta triggers a refresh. A non-null one is skipped only when tick
                // is its sole flag; if tick is false, it still refreshes even with no other flag
                // set.
                val momentDelta = contextDelta.moment
                // A moment change that is only a tick needs no refresh
                if (momentDelta == null ||
                    !(!momentDelta.all &&
                    !momentDelta.day &&
                    !momentDelta.timeZone &&
                    !momentDelta.date &&
                    momentDelta.tick)
                ) {
                    validateController()
                }
            }
        }
    }

    private fun onValidate() {
        applyScheme()
    }

    /**
     * Copies every name from ThemeAttributes into target, overwriting existing values;
     * checkNotNull throws IllegalStateException if source lacks any of them.
     */
    private fun copyRequiredKeys(source: HashMap<String, Any?>, target: HashMap<String, Any?>) {
        repeat(ThemeAttributes.getAttributeNames().size) { index ->
            val key = ThemeAttributes.getAttributeNames()[index]
            target[key] = checkNotNull(source[key])
        }
    }

    /**
     * Writes six keys into target. Both background colors are interpolated by t, and both alphas
     * are mapped from t's 0..1 range onto the range from a's value to b's. color and minorColor
     * switch from a to b at t = 0.5: t = 0.4 keeps a's, t = 0.5 takes b's.
     */
    private fun blendSchemes(a: HashMap<String, Any?>, b: HashMap<String, Any?>, target: HashMap<String, Any?>, t: Float) {
        // Only backgroundColor gets a named error; a missing key among the other cast values also
        // throws, but from the cast.
        if (a["backgroundColor"] == null) {
            error("missing a.backgroundColor")
        }
        if (b["backgroundColor"] == null) {
            error("missing b.backgroundColor")
        }
        val backgroundA = a["backgroundColor"] as Int
        val backgroundB = b["backgroundColor"] as Int
        target["backgroundColor"] = ColorUtil.interpolate(backgroundA, backgroundB, t)
        val darkA = a["darkBackgroundColor"] as Int
        val darkB = b["darkBackgroundColor"] as Int
        target["darkBackgroundColor"] = ColorUtil.interpolate(darkA, darkB, t)
        val alphaA = a["backgroundAlpha"] as Float
        val alphaB = b["backgroundAlpha"] as Float
        target["backgroundAlpha"] = GuideGate.map(t, 0.0f, 1.0f, alphaA, alphaB)
        val darkAlphaA = a["darkBackgroundAlpha"] as Float
        val darkAlphaB = b["darkBackgroundAlpha"] as Float
        target["darkBackgroundAlpha"] = GuideGate.map(t, 0.0f, 1.0f, darkAlphaA, darkAlphaB)
        target["color"] = checkNotNull(if (t.toDouble() < 0.5) a["color"] else b["color"])
        target["minorColor"] = checkNotNull(if (t.toDouble() < 0.5) a["minorColor"] else b["minorColor"])
    }

    private fun validateController() {
        controller.invalidate()
    }

    private fun applyScheme() {
        // Throws if the landscape has no info yet.
        val info = checkNotNull(landscapeNest.landscape.getInfo())
        // A picture landscape that does not want sky gets the elevation-based default scheme
        // instead of a weather one.
        if (info.manifest.type == "picture" && !info.defaultView.manifest.wantSky) {
            log("no sky photo")
            fillDefaultScheme(scheme)
            uiManager.properties = scheme
            uiManager.clearEvents()
            return
        }
        val context = landscapeNest.context
        val weather = context.model.weather
        val sky = weather.sky
        val clouds = sky.clouds.value
        val highClouds = sky.highClouds.value
        val precipitation = weather.precipitation
        // Only an exact 0.0 skips the blend; any other precipitation value is passed as the blend
        // factor t.
        if (precipitation == 0.0f) {
            fillWeatherScheme(scheme, clouds)
        } else {
            fillWeatherScheme(dayScheme, clouds)
            fillWeatherScheme(nightScheme, highClouds)
            // Copies dayScheme's required keys first, so any required key the blend does not write
            // keeps dayScheme's value.
            copyRequiredKeys(dayScheme, scheme)
            blendSchemes(dayScheme, nightScheme, scheme, precipitation)
        }
        uiManager.properties = scheme
        uiManager.clearEvents()
    }

    /**
     * Fills target from cloud type and sun elevation, in three cases: overcast, elevation below
     * -7, or everything else. focusColor switches at elevation -1.
     */
    private fun fillWeatherScheme(target: HashMap<String, Any?>, clouds: String) {
        val context = landscapeNest.context
        var temp = context.model.astro.state.sun.elevation
        val focusColor = if (temp < -1.0) 0x1b3853 else 0x2b6794

        target["focusColor"] = focusColor

        // The overcast case takes its base from the landscape light color multiplied by a fixed
        // tint. At saturation 0.2, lightness is 0.85 of the tint's, clamped to 0.25..0.45 for the
        // background. The dark background is 0.2 lower with a floor of 0.15: tint lightness 0.6
        // gives 0.51, clamped to 0.45, and the dark background then gets 0.25.
        if (clouds == "overcast") {
            val main = landscapeNest.context.light.color
            HslConverter.rgbToHsl(main, this.temp)
            val srcLightness = this.temp.lightness
            val darkened = ColorUtil.multiply(0xacc3d6, main)
            HslConverter.rgbToHsl(darkened, this.temp)
            this.temp.saturation = 0.2f
            var lightness = 0.85f * this.temp.lightness
            if (lightness > 0.45f) {
                lightness = 0.45f
            }
            if (lightness < 0.25f) {
                lightness = 0.25f
            }
            this.temp.lightness = lightness
            val background = HslConverter.hslToRgb(this.temp)
            lightness -= 0.2f
            if (lightness < 0.15f) {
                lightness = 0.15f
            }
            this.temp.lightness = lightness
            val darkBackground = HslConverter.hslToRgb(this.temp)
            copyRequiredKeys(baseScheme, target)
            target["backgroundColor"] = background
            target["darkBackgroundColor"] = darkBackground
            target["backgroundAlpha"] = 0.5f
            target["darkBackgroundAlpha"] = 0.5f
            // Above 0.75 light lightness, the alpha copied from baseScheme stays. Below it, alpha
            // is mapped from the 0.75..0.3 lightness range onto 1.0..0.6.
            if (srcLightness > 0.75f) {
                return
            }
            val lightAlpha = nightDefaults["alpha"] as Float
            target["alpha"] = GuideGate.map(srcLightness, 0.75f, 0.3f, 1.0f, lightAlpha)
            return
        }

        val map = landscapeNest.landscape.getView()
        val shader = map.skyShader
        // The night case starts from nightDefaults and the sky shader's first gradient color, 0.27
        // lighter with saturation capped at 0.6. The dark background is 0.2 darker again.
        if (temp < -7.0) {
            val fade = if (temp > -7.0) ((temp - 0.0) / -7.0).toFloat() else 1.0f
            copyRequiredKeys(nightDefaults, target)
            HslConverter.rgbToHsl(shader.getGradientColor(0), this.temp)
            this.temp.lightness += 0.27f
            if (this.temp.saturation > 0.6f) {
                this.temp.saturation = 0.6f
            }
            var backgroundColor = HslConverter.hslToRgb(this.temp)
            this.temp.lightness -= 0.2f
            var darkBackgroundColor = HslConverter.hslToRgb(this.temp)
            if (temp > -7.0) {
                backgroundColor = ColorUtil.interpolate(0x4c525a, backgroundColor, fade)
                darkBackgroundColor = ColorUtil.interpolate(0x3d4044, darkBackgroundColor, fade)
            }
            target["backgroundColor"] = backgroundColor
            target["darkBackgroundColor"] = darkBackgroundColor
        } else {
            // The daytime case takes backgroundAlpha 0.8 for partlyCloudy, 0.45 for clear, and
            // dayDefaults' value for any other cloud type. Its color is the gradient at index 25,
            // since 255 × 0.1 = 25.5 truncates.
            copyRequiredKeys(dayDefaults, target)
            val backgroundAlpha2 = dayDefaults["backgroundAlpha"] as Float
            var alpha = when (clouds) {
                "partlyCloudy" -> 0.8f
                "clear" -> 0.45f
                else -> backgroundAlpha2
            }
            HslConverter.rgbToHsl(shader.getGradientColor((255.0f * 0.1f).toInt()), this.temp)
            // Between elevations -7 and 9, fade runs from 1 to 0. At elevation 1, fade is 0.5, so
            // alpha becomes 1 - 0.4 × 0.5 = 0.8 and backgroundAlpha is scaled by 0.7, taking clear
            // from 0.45 to 0.315.
            if (temp < 9.0) {
                val fade = ((temp - 9.0) / -16.0).toFloat()
                val alphaBase = 1.0f
                target["alpha"] = alphaBase - (alphaBase - nightDefaults["alpha"] as Float) * fade
                alpha *= 1.0f - 0.6f * fade
            }
            target["backgroundAlpha"] = alpha
            // Mostly cloudy skies desaturate toward 0.2 as elevation drops from 10 to 5 and darken
            // the color to 0.8 of its lightness. The dark background is a further 0.1 lower,
            // clamped to 0.15..0.5. Both alphas are replaced by a value mapped from 0.8 at
            // elevation 5 to 0.6 at 2.
            if (clouds == "mostlyCloudy") {
                this.temp.saturation = GuideGate.map(temp.toFloat(), 10.0f, 5.0f, 0.4f, 0.2f)
                this.temp.lightness *= 0.8f
                val backgroundColor = HslConverter.hslToRgb(this.temp)
                this.temp.lightness -= 0.1f
                if (this.temp.lightness < 0.15f) {
                    this.temp.lightness = 0.15f
                }
                if (this.temp.lightness > 0.5f) {
                    this.temp.lightness = 0.5f
                }
                val darkBackgroundColor = HslConverter.hslToRgb(this.temp)
                alpha = GuideGate.map(temp.toFloat(), 5.0f, 2.0f, 0.8f, 0.6f)
                target["backgroundAlpha"] = alpha
                target["darkBackgroundAlpha"] = alpha
                target["backgroundColor"] = backgroundColor
                target["darkBackgroundColor"] = darkBackgroundColor
            } else {
                // Saturation is capped at 0.5, and the dark background is 0.15 lower with no
                // floor. Both alphas get +0.1, so a clear midday sky ends at 0.55.
                if (this.temp.saturation > 0.5f) {
                    this.temp.saturation = 0.5f
                }
                val lightness = this.temp.lightness
                val backgroundColor = HslConverter.hslToRgb(this.temp)
                this.temp.lightness = lightness - 0.15f
                val darkBackgroundColor = HslConverter.hslToRgb(this.temp)
                target["backgroundAlpha"] = alpha + 0.1f
                target["darkBackgroundAlpha"] = alpha + 0.1f
                target["backgroundColor"] = backgroundColor
                target["darkBackgroundColor"] = darkBackgroundColor
            }
        }
    }



    /**
     * Colors come from two fixed bases whose lightness is mapped toward 0.15 and 0.08 as elevation
     * falls from 0 to -7. alpha goes from 0.9 to 0.5 over the same range. minorColor and
     * highlightColor are not written, so they keep earlier values.
     */
    private fun fillDefaultScheme(target: HashMap<String, Any?>) {
        var temp = landscapeNest.context.model.astro.state.sun.elevation
        val focusColor = if (temp < -1.0) 0x1b3853 else 0x2b6794
        HslConverter.rgbToHsl(0x4c5b6d, this.temp)
        this.temp.lightness = GuideGate.map(temp.toFloat(), 0.0f, -7.0f, this.temp.lightness, 0.15f)
        val backgroundColor = HslConverter.hslToRgb(this.temp)
        HslConverter.rgbToHsl(0x35404d, this.temp)
        this.temp.lightness = GuideGate.map(temp.toFloat(), 0.0f, -7.0f, this.temp.lightness, 0.08f)
        val darkBackgroundColor = HslConverter.hslToRgb(this.temp)
        val alpha = GuideGate.map(temp.toFloat(), 0.0f, -7.0f, 0.9f, 0.5f)

        target["focusColor"] = focusColor
        target["backgroundAlpha"] = 0.95f
        target["darkBackgroundAlpha"] = 0.95f
        target["backgroundColor"] = backgroundColor
        target["darkBackgroundColor"] = darkBackgroundColor
        target["color"] = 0xffffff
        target["alpha"] = alpha
    }

    /**
     * Removes the two listeners attach added, so later landscape or context changes no longer
     * invalidate the controller.
     */
    fun detach() {
        landscapeNest.changed.remove(landscapeListener)
        landscapeNest.context.onChange.removeListener(contextListener)
    }

    /**
     * Applies at once after registering, so the manager has a scheme before any change event
     * arrives.
     */
    fun attach() {
        landscapeNest.changed.add(landscapeListener)
        landscapeNest.context.onChange.addListener(contextListener)
        applyScheme()
    }

    companion object {
        /**
         * backgroundAlpha is 0.8 on a non-compact tablet and 0.6 otherwise, for both alpha keys.
         */
        internal fun getDefaults(): HashMap<String, Any?> {
            val backgroundAlpha = if (FeatureFlags.isTablet && !AdsState.compactMode) 0.8f else 0.6f
            return HashMap<String, Any?>().apply {
                put("color", 0xffffff)
                put("alpha", 1f)
                put("minorColor", 0xffffff)
                put("backgroundAlpha", backgroundAlpha)
                put("backgroundColor", 0xacb0b5)
                put("darkBackgroundAlpha", backgroundAlpha)
                put("darkBackgroundColor", 0x8c9096)
                put("highlightColor", 0x6a9343)
            }
        }

        /**
         * A fixed scheme whose alphas do not depend on device flags.
         */
        fun buildPictureDefaults() = HashMap<String, Any?>().apply {
            put("color", 0xffffff)
            put("alpha", 1f)
            put("minorColor", 0xffffff)
            put("backgroundAlpha", 0.6f)
            put("backgroundColor", 0x4d6981)
            put("darkBackgroundAlpha", 0.6f)
            put("darkBackgroundColor", 0x555555)
            put("highlightColor", 0x6a9343)
        }
    }

}
