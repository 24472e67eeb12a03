/*
 * Configures a pond's water part: a fixed 330 by 40 area scaled by the screen scale factor, one
 * wave layer with hard-coded shape values, and optionally a cloned reflection layer. Wave
 * amplitude and speed follow the sky context's wind speed. They are set when a layer is configured
 * and again on each sky parameter update, and the height is zero while freezing.
 */
package app.village

import app.dpi.LandscapeStage
import app.spline.CurveBase
import app.spline.CurvePoint
import app.util.GuideGate
import kotlin.math.abs
import rs.lib.mp.pixi.Rectangle
import sky.water.AbstractWaterPart
import sky.water.DayColorRamp
import sky.water.WaveLayer as MoonWave

class PondWater : AbstractWaterPart("pond_water/water_part", null) {
    companion object {
        private val bounds = Rectangle(0f, 0f, 330f, 40f)
    }

    /**
     * Maps absolute wind speed to a base wave height through three points: 0.002 at 0, 0.004 at 10
     * and 0.001 at 15.
     */
    private val curve = CurveBase(
        arrayOf(
            CurvePoint(0f, 0.002f),
            CurvePoint(10f, 0.004f),
            CurvePoint(15f, 0.001f)
        )
    )

    init {
        colorRamp = DayColorRamp.INSTANCE
    }

    /**
     * For example, a wind of 10 in either direction maps to 0.55, halfway between the ends.
     */
    private val speedScale: Float
        get() {
            val skyModel = context
            // Maps wind speed of either direction, 0..20, onto a wave speed of 0.4..0.7.
            val speed = GuideGate.map(abs(skyModel.windSpeed()), 0f, 20f, 0.4f, 0.7f)
            return speed.toFloat()
        }

    private val waveHeight: Float
        get() {
            // An unknown wind (NaN, before the weather has loaded) is calm water, as the vessels read it.
            val speed = context.windSpeed().let { if (it.isFinite()) it else 0f }
            if (isFreezing) return 0f
            val value = curve.valueAt(abs(speed)) as Float
            // Scaled down by 0.03, so a wind of 10 gives 0.004 times 0.03, which is 0.00012.
            return value * 0.03f
        }

    override fun createSubObjects() {
        val scale = this.getScaleFactor()
        val range = Rectangle(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
        water.setBoundsRect(range)
        setRange(1040f, 1140f)

        val textureRepository = LandscapeStage.getInstance().textureRepo
        val texture = textureRepository.waveTextureTask.requireTexture()
        val msheet = MoonWave(texture)
        water.moonWaves = msheet
        msheet.thickness = 5f * scale
        msheet.period = 1800L
        msheet.strength = 120f
        msheet.frequency = 120f
        msheet.length = 210f * scale
        msheet.x = 165f * scale
        msheet.depth = 330f * scale
        msheet.alphaLevel = 300f
        msheet.layer = 920f

        if (cloneEnabled) {
            val reflection = cloneMoonWaves(msheet)
            reflection.depth = scale * 40f
            reflection.layer = 920f
            reflection.strength = 20f
            water.addReflection(reflection)
        }
    }

    /**
     * Layers configured here get 2.5 times the wave height, whereas updateSkyParams sets the main
     * layer to the unscaled height.
     */
    override fun applyMoonWaveSettings(msheet: MoonWave) {
        msheet.amplitude = waveHeight * 2.5f
        msheet.speed = speedScale
    }

    override fun updateSkyParams() {
        // checkNotNull throws if createSubObjects has not yet assigned the wave layer.
        val wave = checkNotNull(water.moonWaves)
        val h = waveHeight
        wave.amplitude = h
        wave.speed = speedScale
    }

    /**
     * If the parent has a child named topReflection, it is added as a reflection and the level
     * override becomes 1140; otherwise only the base behaviour runs. requireParent needs the
     * display object to be attached already.
     */
    override fun attachReflection() {
        super.attachReflection()
        val parent = checkNotNull(displayObject).requireParent()
        val reflectionNode = parent.getChildByNameOrNull("topReflection")
        if (reflectionNode != null) {
            water.addReflection(reflectionNode)
            overrideLevel = 1140f
        }
    }
}
