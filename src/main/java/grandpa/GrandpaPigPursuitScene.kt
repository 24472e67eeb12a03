/*
 * Runs a chase in which the human starts off screen on a randomly chosen level and runs toward the
 * far side. The umbrella actor loops its run animation and, on each update, is placed 200 world
 * units from the human. A random pig sound plays each time the elapsed time passes pursuitTimer.
 */
package grandpa

import app.animation.SpineActor
import app.random.RandomUtil
import app.random.SeededRandom
import app.util.DirectionUtil
import actor.actions.SetModeCommand as AnimationChangeAction
import actor.actions.CommandGo
import actor.actions.FaceAction
import app.random.RandomSource
import app.scene.walk.VillageLevel.VillageLevelId

class GrandpaPigPursuitScene : GrandpaBase("grandpa_pig_pursuit") {
    /**
     * Elapsed seconds at which the next pig sound plays; starting at 0 lets the first update with
     * elapsed time above zero play one.
     */
    private var pursuitTimer = 0f
    private val randomSource = SeededRandom(2)

    override fun onStart() {
        umbrella.loadAsync { spine -> playRunAnimation(spine) }
    }

    private fun playRunAnimation(spine: SpineActor) {
        umbrella.spineObject2.setAnimation(0, "run", true)
    }

    override fun onLeave() {
        umbrella.release()
    }

    override fun onEnter() {
        // Picks one of three levels by the paired weights; its baseY becomes the human's ground
        // depth.
        val Lot = RandomUtil.selectRequiredPair(
            0.5f to VillageLevelId.BACKYARD,
            0.2f to VillageLevelId.ABOVE_ROAD,
            0.2f to VillageLevelId.BELOW_ROAD
        )
        val ia = villageArena.levels.getLevel(Lot)
        resetAnimation()
        add(AnimationChangeAction("run"))
        grandpa.setRunSpeed(10f)
        human.direction = DirectionUtil.getDefaultDirection()
        human.worldZ = ia.baseY
        human.worldX = grandpa.getOffViewportWorldX()
        val command = CommandGo(grandpa.getOffViewportWorldX(human.direction))
        add(command)
        val chaseCommand = FaceAction().apply { setUseFront(true) }
        add(chaseCommand)
    }

    override fun onUpdate(deltaTime: Long) {
        if (elapsedSeconds > pursuitTimer) {
            // The sound name uses an index from the seeded source, and the next sound is scheduled
            // a random whole number of seconds later.
            val soundIndex = randomSource.nextInt(5) + 1
            val soundFile = "pig$soundIndex.ogg"
            arenaActor.sound.loadSound(soundFile)
            pursuitTimer = elapsedSeconds + RandomSource.Default.nextInt(1, 5)
        }
        umbrella.isVisible = true
        umbrella.direction = human.direction
        umbrella.setWorldPosition(human.getWorldPosition())
        // Direction 2 puts the umbrella 200 units right of the human; any other value puts it 200
        // units left.
        if (direction == 2) {
            umbrella.worldX = umbrella.worldX + 200.0f
        } else {
            umbrella.worldX = umbrella.worldX - 200.0f
        }
    }
}
