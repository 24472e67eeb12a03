/*
 * Sets up an arena actor as a village chicken: the constructor fixes its assets, scale, facing and
 * movement speeds and exposes a plain pecking flag. Once the skin is applied, the skeleton's
 * circle slot is tinted with the arena's backdrop colour.
 */
package app.chicken

import app.arena.Arena
import app.arena.ArenaActor
import app.village.VillageArena
import app.village.VillageLandscape

class ChickenActor(arena: Arena) : ArenaActor(arena) {
    private val village: VillageLandscape
    private var pecking = false

    init {
        val landscape = arena.landscape
        // The cast throws if the arena's landscape is not a VillageLandscape, so this actor can
        // only be built in a village.
        village = landscape as VillageLandscape
        name = "chicken"
        assetName = "chicken"
        atlasName = "chicken"
        extraAtlases = arrayOf("chicken.skel")
        boundsAnimation = "walk"
        setFacing(1)
        scale = 0.1f
        isInteractive = false
        setTurnSpeed(1f)
        walkSpeed = 45f
        setRunSpeed(300f)
        stepSize = 1f
        pivotRadius = 1f
        dropSize = 1f
    }

    fun isPecking(): Boolean {
        return pecking
    }

    fun setPecking(value: Boolean) {
        pecking = value
    }

    protected override fun onSkinApplied() {
        // The arena must be a VillageArena, or this cast throws.
        spineObject2.setSlotColor4("circle", (arena as VillageArena).backdropColor)
    }
}
