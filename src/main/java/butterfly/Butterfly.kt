/*
 * Defines a non-interactive arena actor drawn from the butterfly atlas and skeleton, whose
 * ButterflyKind is fixed at construction and decides its scale, its skin and whether light
 * animations run. The spawner creates it, then pickSkin must be called to replace the initial
 * "white" skin, and onUpdate drives light animations for fireflies only.
 */
package butterfly

import app.random.ActionSequence
import app.arena.ArenaActor

class Butterfly(part: ButterflySpawner, type: ButterflyKind) : ArenaActor(part.arena) {

    var kind: ButterflyKind = type
        private set

    init {
        name = "butterfly"
        autodispose = true
        interactive = false
        assetName = "butterfly"
        atlasName = assetName
        extraAtlases = arrayOf("butterfly.skel")
        scale = 0.09f
        boundsAnimation = "fly_loop"
        fallbackSkin = "white"
        skinName = "white"
        // Replaces the 0.09 assigned above: fireflies are drawn at 0.04, every other kind stays at
        // 0.09.
        scale = if (type == ButterflyKind.FIREFLY) {
            0.04f
        } else {
            0.09f
        }
    }


    /**
     * Moths and fireflies always get a fixed skin of their own name; any other kind takes a skin
     * from colorPalette, so two plain butterflies can look different.
     */
    fun pickSkin() {
        val kind = this.kind
        skinName = when (kind) {
            Butterfly.ButterflyKind.MOTH -> "moth"
            Butterfly.ButterflyKind.FIREFLY -> "firefly"
            else -> colorPalette.pick()
        }
    }

    override fun onShow() {
        isVisible = true
    }

    override fun onUpdate() {
        super.onUpdate()
        if (kind == ButterflyKind.FIREFLY) {
            updateLights(lightAnimNames)
        }
    }

    companion object {
        // weighted choice of butterfly skins
        private val colorPalette = ActionSequence(
            arrayOf(
                1f to "kapustniza",
                0.3f to "krapivniza",
                0.2f to "white",
                0.2f to "yellow",
                0.1f to "blue",
                0.05f to "morfa",
            )
        )

        /**
         * Passed to updateLights on every update of a firefly.
         */
        private val lightAnimNames = arrayOf("light_1", "light_2")

    }

    enum class ButterflyKind {
        BUTTERFLY, MOTH, FIREFLY
    }
}
