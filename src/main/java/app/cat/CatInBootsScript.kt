/*
 * Plays the "cat in boots" scene once and then finishes. onStart queues, in order, a start
 * animation, a callback that mirrors the cat's direction, the scene animation, a callback that
 * shifts the cat forward by the distance the scene covers, and FinishTask. The nested factory
 * places the target in the backyard at an x chosen by direction, and creates this script.
 */
package app.cat

import app.arena.ArenaTarget
import app.arena.FinishTask
import app.animation.AnimationData
import app.scene.walk.VillageLevel
import app.util.DirectionUtil
import script2.Script

class CatInBootsScript : CatBaseActivity("CatInBoots") {
    override fun onStart() {
        actions.setAnimation(0, AnimationData("scene/cat_in_boots/start"))

        addCallback {
            flipDirection(this,it)
        }

        addPlay("scene/cat_in_boots/scene")
        addCallback {
            moveForward(this,it)
        }

        add(FinishTask())
    }

    companion object {

        /**
         * Start x per direction: 2 maps to -540 and 1 to 280.
         */
        val directionOffsets = mapOf(2 to -18f*30f, 1 to 9f*30f+10f)

        private fun flipDirection(boots: CatInBootsScript, script: Script) {
            boots.cat.direction = DirectionUtil.mirrorDirection(boots.cat.direction)
        }

        private fun moveForward(boots: CatInBootsScript, script: Script) {
            // Moves 378 screen-scaled units in the direction's sign, so the actor stands where the
            // scene animation ended; with scale 0.5 that is 189.
            boots.cat.worldX += DirectionUtil.getSignOf(boots.cat.direction)*378f* boots.cat.getScreenScale()
            boots.cat.reflectZ()
        }
    }

    class CatInBootsFactory(direction: Int):ArenaTarget() {

        init {
            setLevelId(VillageLevel.VillageLevelId.BACKYARD)
            // getValue throws for any direction other than 1 or 2.
            x = directionOffsets.getValue(direction).toFloat()
            setDirection(direction)
            snapped = true
        }

        override fun createDefault():Script {
            return CatInBootsScript()
        }
    }

}
