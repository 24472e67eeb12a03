/*
 * Sets up a flying actor that uses the baba_yaga assets and plays YagaFlyThroughScript as its
 * fly-through. It also supplies eight glow slot names, which FlyActor lights on each depth colour
 * update.
 */
package app.branefen

import app.village.VillageArena
import app.util.CacheBuster

class BraneFenFlyActor(arena: VillageArena) : FlyActor(arena) {

    private val glowNames: Array<String> = BraneFenFlyActor.glowNames

    init {
        // The bounds animation is the first name in flyFrameNames, so that list must not be empty.
        boundsAnimation = (flyFrameNames[0])
        name = "baba_yaga"
        assetName = "baba_yaga"
        atlasName = "baba_yaga"
        extraAtlases = arrayOf("baba_yaga.skel")
        setFacing(2)
        scale = 0.4f
    }

    override fun playIntro() {
        runScript(YagaFlyThroughScript())
    }

    override fun getGlowNames(): Array<String> {
        return glowNames
    }

    companion object {

        /**
         * This is built once, on first access, and shared by every instance. i runs from 1 to 8,
         * which gives glow1 through glow8.
         */
        private val glowNamesLazy = lazy {
            val result = ArrayList<String>()
            for (i in 1 until 9) {
                result.add("glow$i")
            }
            result.toTypedArray()
        }

        private val glowNames: Array<String>
            get() = glowNamesLazy.value

        val flyFrameNames = app.cache.NameHasher.names("baba_yaga/fly_", 3, 1)
    }
}
