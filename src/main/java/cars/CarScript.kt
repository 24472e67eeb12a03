package cars

import app.street.actor.CarActor
import script2.Script

/**
 * Stand-in: the drive script CarManager runs on a placed car. Its stops and speed changes are shown
 * nowhere: it sets the car moving (state 0, as CarManager starts its first cars) and ends; the car
 * then drives on by its own tick.
 */
class CarScript(val car: CarActor) : Script() {
    override fun onStart() {
        car.start()
        finish()
    }
}
