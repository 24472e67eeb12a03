/*
 * Base for factories that build traffic actors, with helpers for a marked pedestrian, a scaled
 * actor and a weather check.
 */
package galvira

import app.weather3.MomentWeather
import cars.Pedestrian
import cars.ScaledActor
import app.street.actor.CarActor as TrafficActor
import app.random.RandomSource

abstract class ActorFactory(protected var welriVex: StreetLife) {
    abstract fun createActor(): TrafficActor
    protected fun createPedestrian(): Pedestrian {
        val pedestrian = Pedestrian(
            welriVex
        )
        pedestrian.size.setBounds(0.15f, 0.2f)
        pedestrian.setMarked(true)
        return pedestrian
    }

    protected fun createScaledActor(): TrafficActor {
        val actor: TrafficActor = ScaledActor(welriVex)
        // nextFloat() below 0.2 gives about a one-in-five chance of the 0.3 bounds; otherwise the
        // actor keeps its default size.
        if (RandomSource.Default.nextFloat() < 0.2) {
            actor.size.setBounds(0.3f, 0.3f)
        }
        return actor
    }

    /**
     * Clear only when the temperature is at least 20 and nothing is precipitating.
     */
    protected fun isTrafficClear(): Boolean {
        val weatherState: MomentWeather = welriVex.context.weather
        if (weatherState.temperature.value < 20) return false
        return if (weatherState.sky.precipitation.isPrecipitating()) false else true
    }
}
