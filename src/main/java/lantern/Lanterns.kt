/*
 * Creates count Lantern children and keeps one clamped, smoothed wind speed that they all share.
 * onInit computes the speed and subscribes to the wind model's event. Each event recomputes the
 * speed and asks every Lantern child to update its rotation, which reads the value back through
 * getWindSpeed. onDispose unsubscribes.
 */
package lantern

import app.landscape4.BaseScreen
import app.physics.Smoothing
import app.wind.model.DynamicWindModel
import kotlin.math.abs

class Lanterns(first: Int, count: Int, scale: Float, private val windModel: DynamicWindModel) : BaseScreen() {

    private var windSpeed: Float = 0f

    var scale = 1f

    init {
        this.scale = scale
        // Names run from first upward, so first 3 and count 2 give lantern3 and lantern4.
        for (i in first until count + first) {
            val path = "lantern$i"
            addChild(Lantern(scale, path))
        }
    }

    private fun onWindSpeedChange(e: Any?) {
        windSpeed = computeWindSpeed()
        val size = children.size
        for (i in 0 until size) {
            // Every child is cast to BaseScreen, so a child of any other type throws here.
            val screen = children[i] as BaseScreen
            if (screen is Lantern) {
                screen.updateWind()
            }
        }
    }

    private fun computeWindSpeed(): Float {
        var target = windModel.getWindSpeed()
        // Limit the wind speed to 8 in either direction
        if (abs(target) > 8f) {
            // For example, -12 becomes -8 before it is passed to Smoothing.smooth with 3.
            target = if (target > 0f) 8f else -8f
        }
        return Smoothing.smooth(target, 3f)
    }
    
    override fun onInit() {
        windSpeed = computeWindSpeed()
        windModel.landscapeChangeEvent.addListener(::onWindSpeedChange)
    }

    override fun onDispose() {
        windModel.landscapeChangeEvent.removeListener(::onWindSpeedChange)
    }

    fun getLantern(index: Int): Lantern {
        return children[index] as Lantern
    }

    fun getWindSpeed(): Float {
        return windSpeed
    }

}
