/*
 * Sets up the witch flying actor, which plays WitchFlyThroughScript as its fly-through. It
 * supplies forty-seven glow slot names and publishes a weighted set of frame names that the
 * script's glow effect draws from.
 */
package app.branefen

import app.random.ActionSequence
import app.village.VillageArena

class WitchFlyActor(arena: VillageArena) : FlyActor(arena) {

    private val glowNames: Array<String> = WitchFlyActor.glowNames

    init {
        boundsAnimation = ("witch/fly_1")
        name = "baba_yaga"
        assetName = "baba_yaga"
        atlasName = "baba_yaga"
        extraAtlases = arrayOf("baba_yaga.skel")
        setFacing(2)
        scale = 0.4f
    }

    override fun playIntro() {
        runScript(WitchFlyThroughScript())
    }

    override fun getGlowNames(): Array<String> {
        return glowNames
    }

    companion object {

        private val glowNamesLazy = lazy {
            val result = ArrayList<String>()
            // 1 until 48 yields glow1 to glow47. The list is built lazily once and shared by all
            // instances.
            for (i in 1 until 48) {
                result.add("glow$i")
            }
            result.toTypedArray()
        }

        private val glowNames: Array<String>
            get() = glowNamesLazy.value

        /**
         * Pairs each frame name with a weight: 0.8 for fly_1 and 0.1 for each of the other two.
         */
        val flyFrames = ActionSequence(*arrayOf(
            Pair(0.8f, "witch/fly_1"),
            Pair(0.1f, "witch/fly_2"),
            Pair(0.1f, "witch/fly_3")
        ))
    }
}
