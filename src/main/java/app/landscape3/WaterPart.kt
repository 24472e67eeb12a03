/*
 * Configures the landscape's water surface. At build time it scales the water rectangle and adds
 * one animated wave sheet, plus a moon-wave copy when reflections are on. On each sky update, wave
 * height follows a curve of absolute wind speed and opacity follows a wind mapping. Height drops
 * to zero when freezing, and the moon sheet uses four times the height.
 */
package app.landscape3

import app.spline.CurveBase
import app.spline.CurvePoint
import app.dpi.LandscapeStage
import app.util.GuideGate
import kotlin.math.abs
import rs.lib.mp.pixi.Rectangle
import sky.water.AbstractWaterPart
import sky.water.WaterColorRamp
import sky.water.WaterSheet

class WaterPart : AbstractWaterPart("water_mc/waterPart_mc", null) {
    private val waveCurve =
        CurveBase(arrayOf(CurvePoint(0f, 0.002f), CurvePoint(10f, 0.004f), CurvePoint(15f, 0.001f)))

    init {
        setColorRamp(WaterColorRamp.DEFAULT)
    }

    private fun mapWindToAlpha(): Float {
        val windSpeed = getModel().getWindSpeed()
        // Only the wind's magnitude is used, so winds of -10 and 10 give the same opacity within
        // 0.4 to 0.7.
        return GuideGate.map(abs(windSpeed), 0f, 20f, 0.4f, 0.7f)
    }

    private fun computeWaveAmplitude(): Float {
        val windSpeed = getModel().getWindSpeed()
        if (isFreezing()) return 0f
        // The curve points give 0.002 at speed 0, 0.004 at 10 and 0.001 at 15. The result is
        // scaled by 0.15, so speed 10 yields 0.0006.
        val amplitude = waveCurve.getValue(abs(windSpeed)) as Float
        return amplitude * 0.15f
    }

    protected override fun createSubObjects() {
        val scale = this.scale
        // Every component of the base rectangle is scaled: with scale 2 it becomes (660, 0, 1380,
        // 150).
        val scaledRect = Rectangle(
            waterRect.getX() * scale,
            waterRect.getY() * scale,
            waterRect.getWidth() * scale,
            waterRect.getHeight() * scale,
        )
        val water = getWater()
        water.setRect(scaledRect)
        setRange(400f, 1500f)
        val atlas = LandscapeStage.getInstance().getTextureRepo().getAtlas()
        val sheet = WaterSheet(atlas.getTexture())
        getWater().addSheet(sheet)
        sheet.setAmplitude(5f * scale)
        sheet.period = 1800L
        sheet.speed = 120f
        sheet.setWidth(120f)
        sheet.setHeight(210f * scale)
        sheet.setX(500f * scale)
        sheet.setY(700f * scale)
        sheet.setRotation(100f)
        sheet.setFrameWidth(420f)
        if (isReflectionEnabled) {
            val msheet = cloneMoonWaves(sheet)
            msheet.y = 40f * scale
            msheet.setFrameWidth(420f)
            msheet.speed = 20f
            getWater().addSheetLast(msheet)
        }
    }

    protected override fun applyMoonWaveSettings(msheet: WaterSheet) {
        msheet.setWaveHeight(computeWaveAmplitude() * 4f)
        msheet.setOpacity(mapWindToAlpha())
    }

    protected override fun updateSkyParams() {
        // Throws if the water has no main sheet yet.
        val sheet = checkNotNull(getWater().getMainSheet())
        sheet.setWaveHeight(computeWaveAmplitude())
        sheet.setOpacity(mapWindToAlpha())
    }

    protected override fun initRoot() {
        super.initRoot()
        val container = checkNotNull(displayObject).requireParent()
        val reflection = container.getChildByNameOrNull("reflection_mc")
        if (reflection != null) {
            getWater().setReflection(reflection)
            // The override level is set only when a reflection clip sits beside the water's
            // display object.
            setOverrideLevel(400f)
        }
    }

    companion object {
        private val waterRect = Rectangle(330f, 0f, 690f, 75f)
    }
}
