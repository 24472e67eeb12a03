package app.sky

import rs.core.event.DeltaEvent
import sky2.SkyChildComponent
import sky2.SkyComponent
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta

/**
 * The sky's cumulus box: the clouds ([getLandscape]) over its area, shown by the weather's clouds,
 * and the controller that drops animal clouds into them while the box is active.
 */
class RecentItemSource(sky: SkyComponent) : SkyChildComponent(sky) {
    private val clouds = ItemSource((sky as sky2.ClassicSky).atlas)
    private val controller = CumulusBoxController(this)

    init {
        addChild(clouds)
    }

    fun getContext() = skyContext.context

    fun getLandscape(): ItemSource = clouds

    /** Amelie ("amelie"): its controller puts the animal clouds into the clouds; true when it took the command. */
    fun handleCommand(command: String?): Boolean {
        if (command != "amelie") return false
        controller.requestPlay()
        return true
    }

    override fun onActiveChanged(active: Boolean) {
        if (active) updateClouds()
        controller.setActive(active)
    }

    override fun onSkyEvent(e: DeltaEvent) {
        val delta = (e.delta as SkyModelDelta).contextDelta ?: return
        if (delta.all || delta.weather) updateClouds()
    }

    override fun doPlay(value: Boolean) {
        clouds.isPlay = value
    }

    override fun layoutChildren() {
        clouds.y = height
        clouds.setSize(width, height)
    }

    private fun updateClouds() {
        clouds.setCloudsId(getContext().weather.sky.clouds.getValue())
    }

    override fun doDispose() {
        controller.dispose()
        super.doDispose()
    }
}
