package sky2

import app.sky.RecentItemSource
import app.sky.celestial.MoonBox
import app.sky.celestial.SunBox
import app.sky.overcast.OvercastSky
import lightening.LighteningBox
import render.gradient.DebugSettings
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import sky.planes.PlaneBox
import sky.planes.PlaneBoxLayout
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import kotlin.math.max

/**
 * The landscape view's sky: its colour from the sky model's gradient, and over it, from back to
 * front, the moon, the sun, the night planes, the overcast cover, the clouds and the lightning.
 * Its images are the sky atlas' regions ([atlas]); the overcast cover is drawn from
 * [overcastTexture]. The model is sized to the sky's area (down to the horizon); the colour goes
 * on down to [setBottom]. The landscape's thunder follows the weather's thunderstorm.
 */
open class ClassicSky(
    skyModel: SkyModel,
    skyContext: SkyContext,
    @get:JvmName("atlasValue") val atlas: TextureAtlas,
    overcastTexture: Texture,
) : SkyComponent(skyModel, skyContext) {
    private val gradient = ColorRectangle()
    private var bottom = 0f

    private val skyListener = ChangeListener<DeltaEvent> { e ->
        updateGradient()
        val context = (e.delta as DebugSettings).contextDelta
        if (context != null && (context.all || context.weather || context.changed)) {
            val thunder = skyContext.context.thunder
            thunder.setEnabled(skyContext.context.weather.sky.thunderstorm.getHave())
            thunder.onFrame(e)
        }
    }

    init {
        name = "sky"
        gradient.name = "gradient"
        addChild(gradient)
        addChild(MoonBox(this))
        addChild(SunBox(this))
        val planes = PlaneBoxLayout(this)
        planes.name = "planes"
        planes.addChild(PlaneBox(this).also { it.name = "planeBox" })
        addChild(planes)
        addChild(OvercastSky(this, overcastTexture).also { it.name = "overcast" })
        addChild(RecentItemSource(this).also { it.name = "clouds" })
        addChild(LighteningBox(this).also { it.name = "lightening" })
    }

    fun getAtlas(): TextureAtlas = atlas

    /** How far down the sky's colour goes, below the horizon at [height] (an auto-masked photo's sky). */
    fun setBottom(value: Float) {
        if (bottom == value) return
        bottom = value
        scheduleValidation()
    }

    override fun onValidate() {
        skyModel.setSize(width, height)
        gradient.setSize(width, max(height, bottom))
        for (child in children) if (child is SkyChildComponent) child.setBounds(0f, 0f, width, height)
        updateGradient()
    }

    private fun updateGradient() {
        if (skyModel.getHeight() <= 0f) return
        val top = skyModel.getColorForRatio(0f)
        val horizon = skyModel.getColorForRatio(skyModel.getHeight())
        gradient.setVertexRgba(0, top, 1f)
        gradient.setVertexRgba(1, top, 1f)
        gradient.setVertexRgba(2, horizon, 1f)
        gradient.setVertexRgba(3, horizon, 1f)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.eventDispatcher.add(skyListener)
    }

    override fun doStageRemoved() {
        skyModel.eventDispatcher.remove(skyListener)
        super.doStageRemoved()
    }

    override fun doDispose() {
        if (!skyContext.context.isDisposed) skyContext.context.thunder.setEnabled(false)
        super.doDispose()
    }
}
