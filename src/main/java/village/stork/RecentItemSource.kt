package village.stork

import app.physics2.ActionRequest
import app.util.DirectionUtil

/**
 * The father's flight: [fromHome], he takes off from the nest and flies off the screen; else he
 * flies across the view from one side to the other. The script ends when he is gone.
 */
class RecentItemSource(private val fromHome: Boolean) : AuthorItemSource() {
    override fun setUpFlyIn() {
        val father = getStorkActor()
        father.activate()
        if (fromHome) {
            father.direction = 1
            father.setWorldPosition(FatherIdleScript.fatherPosition.copy())
            runScript(ActionRequest("fly_out"))
        } else {
            father.direction = DirectionUtil.getDefaultDirection()
            father.setWorldPosition(FatherIdleScript.fatherPosition.copy())
            father.worldX = arenaActor.getEdgeX(DirectionUtil.mirrorDirection(father.direction))
        }
        val flight = FlyScript()
        flight.setTargetX(arenaActor.getEdgeX(father.direction))
        runScript(flight)
        startActivity()
    }
}
