package app.cat

import app.arena.ArenaTarget
import app.arena.FinishTask
import app.scene.walk.VillageLevel
import app.util.DirectionUtil
import script2.Script

class CatInBootsScript : CatBaseActivity("CatInBoots") {
    override fun onStart() {
        setAnimation("scene/cat_in_boots/start")

        // The turn happens between the start and scene animations, so the scene plays facing the
        // mirrored way.
        addCallback {
            flipDirection(this,it)
        }

        playAnimation("scene/cat_in_boots/scene")
        addCallback {
            moveForward(this,it)
        }

        playScript(FinishTask())
    }

    companion object {

        /**
         * Direction 2 maps to -540 and direction 1 to 280. Any other direction makes getValue
         * throw NoSuchElementException.
         */
        val directionOffsets = mapOf(2 to -18f*30f, 1 to 9f*30f+10f)

        private fun flipDirection(boots: CatInBootsScript, script: Script) {
            boots.cat.direction = DirectionUtil.mirrorDirection(boots.cat.direction)
        }

        private fun moveForward(boots: CatInBootsScript, script: Script) {
            // The cat moves 378 times projectedScale, in the sign of its current, already mirrored
            // direction.
            boots.cat.worldX += DirectionUtil.getSignOf(boots.cat.direction)*378f* boots.cat.projectedScale
            boots.cat.refresh()
        }
    }

    class CatInBootsFactory(direction: Int):ArenaTarget() {

        init {
            levelId = VillageLevel.VillageLevelId.BACKYARD
            x = directionOffsets.getValue(direction).toFloat()
            androidDirection = direction
            snapped = true
        }

        override fun createDefault():Script {
            return CatInBootsScript()
        }
    }

}
