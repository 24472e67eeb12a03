/*
 * Head script of a cattle, playing its animations on track 1. The cattle starts it, and it pauses
 * whenever its queue runs empty. It accepts lift, eat-up and looping graze commands, and a grazing
 * flag stops startGraze from adding a second graze child while one runs.
 */
package app.cattle

import app.physics2.ActionRequest
import app.random.RandomUtil

class HeadCattle : BaseCattle("head_cattle"){

    lateinit var animGrazeHeadEatUp: Array<String>
    private var grazing = false
    lateinit var animGrazeHeadEat: Array<String>

    init {
        isAutoStart = false
    }

    override fun update(ms: Long) {
        if (processor.isEmpty()) {
            isPaused = true
        }
        super.update(ms)
    }

    /**
     * Returns the new graze child, or null when grazing is already under way.
     */
    fun startGraze(): BaseCattle? {
        if (!(grazing || rootScript is HeadGrazeCommand)) {
            add(HeadLiftCommand(4))
            val graze = HeadGrazeCommand()
            grazing = true
            addChild(graze, null)
            return graze
        }
        return null
    }

    inner class EatUpCommand : ActionRequest() {
        private val animName2 = "headEatUp"

        init {
            trackIndex = 1
        }

        override fun onStart() {
            // Eat-up needs a lowered head, so callers must lower it first, as GrazingCattle does
            // with lift 4.
            require(cattle.isHeadLowered)
            animations = listOf(RandomUtil.pickRequired(animGrazeHeadEatUp))
            super.onStart()
        }

        override fun getName() = animName2
    }

    class HeadLiftCommand(private val lift: Int) : ActionRequest() {
        private val name = "headLift"

        init {
            trackIndex = 1
        }

        val cattle: Cattle
            get() = actor as Cattle

        override fun onStart() {
            val lowered = cattle.isHeadLowered
            // Lift 4 lowers the head and any other value raises it. For example, lift 4 on a
            // raised head plays the start track, while lift 4 on a lowered head finishes at once.
            if (lowered == (lift == 4)) {
                finish()
                return
            }

            val animation = if (lift == 4) "graze/tracks/head/start" else "graze/tracks/head/end"
            require(cattle.spineObject2.state.hasAnimation(animation))
            animations = listOf(animation)
            super.onStart()
        }


        /**
         * The target posture is recorded even on the early-finish path; setHeadLowered ignores it
         * when nothing changes.
         */
        override fun finish() {
            cattle.setHeadLowered(lift == 4)
            super.finish()
        }

        override fun getName() = name
    }


    inner class HeadGrazeCommand : BaseCattle("head_graze") {

        init {
            isInterruptable = true
        }

        override fun think() {
            add(ActionRequest(1, RandomUtil.pickRequired(animGrazeHeadEat)))
        }

        /**
         * Clearing the flag lets a later startGraze begin a new graze.
         */
        override fun onStop() {
            grazing = false
        }
    }


}
