/*
 * Base screen part that builds a WaterView, adds it to the part's container, and keeps its tint,
 * reflection alpha, ice and moon waves in step with weather, season, sun elevation and mist.
 * onAttach creates the view and lets the subclass create sub-objects. It then looks up a child
 * named "ice", runs one full update, subscribes to the sky model, and calls attachReflection, then
 * initRoot. Updates rerun on context deltas touching sky, temperature or weather, and on sky
 * events flagged all or size. onDetached removes and disposes the view and unsubscribes.
 */
package sky.water

import app.color.ColorSpline
import app.color.ColorUtil
import app.color.ColorVectors
import app.dpi.LandscapeStage
import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.util.GuideGate
import render.gradient.DebugSettings
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import kotlin.math.abs

abstract class AbstractWaterPart(name: String, id: String?) : BaseScreen(name, id) {
    enum class IcePolicy {
        WINTER, TEMPERATURE
    }

    lateinit var water: WaterView
        protected set
    /**
     * Set through setRange. Their midpoint is the default lightness for colors, and each end is a
     * position where mist cover is sampled. For example, 0.2 and 0.8 give a midpoint of 0.5.
     */
    private var rangeMin = 0f
    private var rangeMax = 0f
    private var iceObject: DisplayObject? = null
    protected var playing = true
    protected var colorRamp: ColorSpline = DayColorRamp.INSTANCE
    /**
     * NaN means updateWaterColor uses the range midpoint. Any other value replaces it as
     * lightness.
     */
    protected var overrideLevel: Float = Float.NaN
    var icePolicy = IcePolicy.TEMPERATURE

    /** Whether a reflection copy of the moon waves shows; set by nothing. */
    protected var cloneEnabled = false

    /**
     * Under TEMPERATURE, the water is frozen when the temperature is known and below -2. Under
     * WINTER, it is frozen when the season id is "winter".
     */
    private val isFrozen
        get() = when (icePolicy) {
            IcePolicy.TEMPERATURE -> {
                val temp = context.weather.temperature.value
                !temp.isNaN() && temp < -2f
            }

            IcePolicy.WINTER -> {
                context.season.id == "winter"
            }

            else -> {
                throw IllegalStateException("Unexpected icePolicy=${icePolicy}")
            }
        }

    private val midpoint: Float
        get() = rangeMin + (rangeMax - rangeMin) / 2

    /** The water's model: its landscape context (the wind it reads). */
    protected fun getModel(): LandscapeContext = context

    @JvmName("requireWater")
    protected fun getWater(): WaterView = water

    protected val scale: Float
        get() = getScaleFactor()

    protected val isReflectionEnabled: Boolean
        get() = cloneEnabled

    @JvmName("assignColorRamp")
    protected fun setColorRamp(ramp: ColorSpline) {
        colorRamp = ramp
    }

    @JvmName("assignOverrideLevel")
    protected fun setOverrideLevel(level: Float) {
        overrideLevel = level
    }

    @JvmName("freezing")
    protected fun isFreezing(): Boolean = isFreezing

    /** Called once the water is in the part's display object, after [attachReflection]. */
    protected open fun initRoot() {
    }

    fun setRange(pMin: Float, pMax: Float) {
        rangeMin = pMin
        rangeMax = pMax
    }

    /**
     * Always uses the temperature rule, whatever icePolicy is, so under WINTER it can disagree
     * with isFrozen.
     */
    protected val isFreezing: Boolean
        get() {
            val temp = context.weather.temperature.value
            return !temp.isNaN() && temp < -2f
        }

    /**
     * Builds a new layer on the shared wave texture and copies eight tuning values from source.
     * Position, visibility and parent are not copied.
     */
    fun cloneMoonWaves(source: WaveLayer): WaveLayer {
        val wavesTexture = LandscapeStage.getInstance().textureRepo.waveTextureTask.requireTexture()
        val waves = WaveLayer(wavesTexture)
        waves.name = "moonWaves_mc"
        waves.density = source.density
        waves.minScale = source.minScale
        waves.maxScale = source.maxScale
        waves.speed = source.speed
        waves.amplitude = source.amplitude
        waves.period = source.period
        waves.minAlpha = source.minAlpha
        waves.maxAlpha = source.maxAlpha
        return waves
    }

    protected abstract fun applyMoonWaveSettings(moonWaves: WaveLayer)
    protected abstract fun createSubObjects()
    protected abstract fun updateSkyParams()

    /** Called once the water is in the part's display object. */
    protected open fun attachReflection() {
    }

    override fun onAttach() {
        water = WaterView()
        water.name = "water_mc"

        createSubObjects()
        getContainer().addChild(water)

        // Null when the container has no child named "ice". In that case updateIceLayer leaves the
        // color sheet visible.
        iceObject = getContainer().getChildByNameOrNull("ice")
        // The first full update runs before the sky listener and the reflection hooks are
        // attached.
        updateWater()

        water.setPlay(isPlaying())
        val skyModel = landscapeView.skyModel
        skyModel.eventDispatcher.add(skyModelListener)
        attachReflection()
        initRoot()
    }

    fun checkState() {}

    override fun onDelta(delta: ContextDelta) {
        // Any delta touching none of sky, temperature or weather leaves the water as it is.
        if (!delta.skyChanged && !delta.isTemperatureChange && !delta.weather) return
        updateWater()
    }

    override fun onDetached() {
        getContainer().removeChild(water)
        water.dispose()
        val skyModel = landscapeView.skyModel
        skyModel.eventDispatcher.remove(skyModelListener)
    }

    private fun updateWater() {
        // The ice layer update runs last because it sets the color sheet visibility that the tint
        // step checks.
        updateSkyParams()
        updateMoonWaves()
        updateIceLayer()
    }

    private fun updateIceLayer() {
        val temp = context.weather.temperature.value
        val zenith = context.model.astro.sunMoonState.sun.elevation
        val mid = midpoint
        val frozen = isFrozen
        iceObject?.let { iceObject ->
            iceObject.isVisible = frozen
            val transform = iceObject.requestColorTransform()
            context.applyColor(transform, mid)
            iceObject.applyColorTransform()
        }
        // The sheet is hidden only when the water is frozen and an ice object exists. Frozen water
        // with no ice object keeps the sheet.
        water.colorSheet.isVisible = !frozen || (iceObject == null)
        updateIceColor(mid, temp)
        updateWaterTint(temp, zenith)
        updateWaterColor(mid, temp, zenith)
    }

    private fun updateMoonWaves() {
        val moonWaves = water.moonWaves ?: return
        val skyModel = landscapeView.skyModel
        val sunHeight = context.model.astro.sunMoonState.sun.elevation
        val glXY = Vec2()
        // Waves follow the sun while it is above the horizon, and the moon otherwise.
        if (sunHeight > 0) {
            skyModel.getSunPosition(glXY)
        } else {
            skyModel.getMoonPosition(glXY)
        }
        getContainer().localToGlobal(glXY, glXY)
        // Half the disc size, converted to global units, is the radius passed to the coverage
        // test.
        val scale = getContainer().distanceLocalToGlobal(skyModel.getDiscSize() / 2)

        // Zero coverage hides the waves and skips all other wave updates.
        if (landscapeView.getCoverage(glXY.coords[0], glXY.coords[1], scale) == 0f) {
            moonWaves.isVisible = false
            return
        }

        water.globalToLocal(glXY, glXY)
        val x = glXY.coords[0]
        // A NaN temperature fails the <= test, so waves stay allowed. Only -2 or colder hides
        // them, as do "mostlyCloudy" and "overcast" cloud values.
        val isMoonWavesVisible4Weather = !(context.weather.temperature.value <= -2)
        val precipitation = context.weather.sky.clouds.value
        val isMoonWavesVisible =
            isMoonWavesVisible4Weather && precipitation != "mostlyCloudy" && precipitation != "overcast"

        moonWaves.isVisible = isMoonWavesVisible
        if (!isMoonWavesVisible) return
        moonWaves.x = x
        applyMoonWaveSettings(moonWaves)
        ColorVectors.setTint(moonWaves.requestColorTransform(), 0xFFFFFF)
        moonWaves.applyColorTransform()
    }

    private fun updateWaterColor(mid: Float, temperature: Float, zenith: Float) {
        val transform = ColorVectors.createVector()
        val lightness = if (!overrideLevel.isNaN()) overrideLevel else mid
        context.applyColor(transform, lightness)
        // When frozen, both output bounds are 0.2. Otherwise the output bounds fall from 1 at an
        // absolute elevation of 4 to 0 at 10.
        val factor = if (!temperature.isNaN() && temperature < -2f) {
            GuideGate.map(temperature, -10f, -2f, 0.2f, 0.2f)
        } else {
            GuideGate.map(abs(zenith), 4f, 10f, 1f, 0f)
        }
        ColorVectors.setAlpha(transform, factor)
        DisplayUtil.applyColorTransform(water.reflection, transform)
    }

    private fun updateWaterTint(temperature: Float, zenith: Float) {
        // Skipped while frozen with an ice object, because the sheet is then hidden.
        if (!water.colorSheet.isVisible) return

        val ice = !temperature.isNaN() && isFrozen
        // Frozen water gets intensity 1 and is mixed toward white. Otherwise the ramp color is
        // used unchanged.
        val intensity = if (ice) 1f else 0f
        val colorTop = colorRamp.valueAt(abs(zenith)) as Int
        var colorMix = if (intensity != 0f) {
            ColorUtil.interpolate(colorTop, 0xFFFFFF, intensity)
        } else {
            colorTop
        }
        colorMix = ColorUtil.multiply(colorMix, context.light.color)
        var hazeColor = context.mist.color
        // In fog, the water and haze colors are both pulled toward white by the mist cover at
        // rangeMax.
        if (context.weather.sky.mist.type == "fog") {
            val color = context.mist.coverAt(rangeMax)
            colorMix = ColorUtil.interpolate(colorMix, 0xFFFFFF, color)
            hazeColor = ColorUtil.interpolate(hazeColor, 0xFFFFFF, color)
        }
        val lowerMix = ColorUtil.interpolate(colorMix, hazeColor, context.mist.coverAt(rangeMin))
        val topColor = ColorUtil.interpolate(colorMix, hazeColor, context.mist.coverAt(rangeMax))
        // Vertices 0 and 1 take the top color, mixed by cover at rangeMax. Vertices 2 and 3 take
        // the lower color, mixed by cover at rangeMin.
        water.colorSheet.setVertexRgba(0, topColor, 1f)
        water.colorSheet.setVertexRgba(1, topColor, 1f)
        water.colorSheet.setVertexRgba(2, lowerMix, 1f)
        water.colorSheet.setVertexRgba(3, lowerMix, 1f)
    }

    private fun updateIceColor(mid: Float, temp: Float) {
        val ice = water.ice ?: return
        // Overcast skies color the ice against "ground". Any other cloud value uses "snow".
        val backgroundType = if (context.weather.sky.clouds.value == "overcast") "ground" else "snow"
        context.applyColor(ice.requestColorTransform(), mid, backgroundType)
        val frozen = isFrozen
        // This layer is shown only when not frozen, the opposite of iceObject, and its transform
        // is applied only then.
        ice.isVisible = !frozen
        if (frozen) return

        ice.applyColorTransform()
    }

    /**
     * Returns true only for "waterSwitchVisible", which toggles the water's visibility. Every
     * other id returns false.
     */
    fun handleMessage(id: String?): Boolean {
        when (id) {
            "waterSwitchVisible" -> {
                water.isVisible = !water.isVisible
                return true
            }
        }
        return false
    }

    override fun onActiveChanged(value: Boolean) {
        water.setPlay(value)
    }

    fun doResize() {}


    /**
     * Created at construction, so the same instance is added in onAttach and removed in
     * onDetached. The event data is cast to DebugSettings.
     */
    private val skyModelListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as DebugSettings
            if (delta.all || delta.size) {
                updateWater()
            }
        }
    }
}
