package village.stork

import app.geometry.Vec3
import app.random.RandomSource
import app.util.DirectionUtil
import script2.Script

/**
 * The father's stay at the nest: he flies in to his spot by the nest, stands there a while (a few
 * idles, and feeds the chicks), then takes off and flies off the screen, and the script ends.
 */
class FatherIdleScript(private val host: StorksPart) : AuthorItemSource() {
    private val nest: NestActor
        get() = host.nest

    override fun setUpFlyIn() {
        val father = getStorkActor()
        father.activate()
        father.direction = 1
        father.setWorldPosition(fatherPosition.copy())
        val steps = 1 + ((arenaActor.getEdgeX(2) - father.worldX) / FlyScript.STEP).toInt()
        // Starts the same whole number of wing beats right of his spot that the flight covers.
        father.worldX = father.worldX + steps * FlyScript.STEP
        runScript(FlyScript(steps))
        addCallback { _: Script -> father.setWorldPosition(fatherPosition.copy()) }
        runScript(NestFlyScript(nest, "fly_in"))
    }

    override fun onThink() {
        for (i in 0 until RandomSource.nextInt(1, 5)) {
            addPlay(StorkActor.idleAnimations[RandomSource.nextInt(StorkActor.idleAnimations.size)])
        }
        addPlay("feed")
        runScript(NestFlyScript(nest, "fly_out"))
        val flyOff = FlyScript()
        flyOff.setTargetX(arenaActor.getEdgeX(DirectionUtil.mirrorDirection(2)))
        runScript(flyOff)
        startActivity()
    }

    companion object {
        /** The father's spot by the nest: the nest's, a step in front of it (its offset is shown nowhere, README). */
        val fatherPosition: Vec3 = NestActor.nestPosition.copy().also {
            it.components[1] -= 35f
            it.components[2] += 1f
        }
    }
}
