/*
 * Defines an arena actor drawn from the bug atlas and skeleton at a twentieth of normal scale; it
 * takes no input and becomes visible once its skin is applied.
 */
package app.bug

import app.arena.ArenaActor

class Bug(private val world: Village) : ArenaActor(world.arena) {
    enum class BugSpecies {
        MELOLONTHA
    }

    private var species = BugSpecies.MELOLONTHA

    init {
        name = "bug"
        isInteractive = false
        assetName = "bug"
        atlasName = assetName
        extraAtlases = arrayOf("bug.skel")
        scale = 0.05f
        boundsAnimation = "fly_loop"
    }

    override fun onSkinApplied() {
        isVisible = true
    }

    companion object
}
