/*
 * Builds the seated figures that ride a train, an engineer and a passenger. Each is made by the
 * factory, marked as in a vehicle, set to direction 1 and refreshed, then posed sitting with the
 * drinkUp hand action. The companion's hour-keyed curve is read by PassengerFigure as its base
 * brightness.
 */
package app.train

import app.spline.CurveBase
import app.spline.CurvePoint
import man.density.MenDensityController
import man.script.Man
import man.ManFactory
import man.script.ManState

class CrewSpawner(
    private val manFactory: ManFactory,
    private val menDensityController: MenDensityController,
) {

    fun createEngineer(): Man {
        val man = manFactory.create("gentleman")
        man.name = "engineer"
        man.state = ManState.walking
        man.isInVehicle = true
        man.isPassenger = false
        man.direction = 1
        // Flags and direction are all set before refresh, and the pose and hand action are applied
        // after it.
        man.refresh()
        man.getBody().selectPose("Sit")
        man.getBody().getUpperBody().getHands().startAction("drinkUp")
        return man
    }

    fun createPassenger(): Man {
        val man = manFactory.create(6)
        man.name = "passenger"
        man.isInVehicle = true
        man.isPassenger = true
        man.direction = 1
        man.refresh()
        man.getBody().selectPose("Sit")
        man.getBody().getUpperBody().getHands().startAction("drinkUp")
        return man
    }

    companion object {

        /**
         * Keys run from hour 0 to 23 with values between 1/12 and 1. Hour 8 and hours 18 to 18.5
         * list the peak value of 1.
         */
        private val poseTimeline = CurveBase (
            CurvePoint(0f, 1f / 6),
            CurvePoint(1f, 1f / 12),
            CurvePoint(5f, 1f / 12),
            CurvePoint(7f, 2f / 3),
            CurvePoint(8f, 1f),
            CurvePoint(9f, 2f / 3),
            CurvePoint(10f, 1f / 3),
            CurvePoint(17f, 1f / 2),
            CurvePoint(18f, 1f),
            CurvePoint(18.5f, 1f),
            CurvePoint(19f, 0.75f),
            CurvePoint(22f, 5f / 12),
            CurvePoint(23f, 1f / 6),
        )

        fun getPoseTimeline(): CurveBase {
            return poseTimeline
        }

    }
}
