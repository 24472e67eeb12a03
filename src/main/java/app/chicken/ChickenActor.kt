package app.chicken

import app.arena.Arena
import app.arena.ArenaActor
import app.village.VillageLandscape

class ChickenActor(arena: Arena) : ArenaActor(arena) {
    private val village: VillageLandscape
    private var pecking = false

    init {
        val landscape = landscapeView.getLandscapeView()
        // Throws ClassCastException unless the arena's landscape view is a VillageLandscape.
        village = landscape as VillageLandscape
        name = "chicken"
        setAssetName("chicken")
        setAtlasName("chicken")
        setExtraAtlases(arrayOf("chicken.skel"))
        setBoundsAnimation("walk")
        setFacing(1)
        scale = 0.1f
        isInteractive = false
        setTurnSpeed(1f)
        setWalkSpeed(45f)
        setRunSpeed(300f)
        setStepSize(1f)
        setPivotRadius(1f)
        setDropSize(1f)
    }

    fun isPecking(): Boolean {
        return pecking
    }

    fun setPecking(value: Boolean) {
        pecking = value
    }

    protected override fun onSkinApplied() {
        // Tints the "circle" slot with the arena color after each skin is applied, since a new
        // skin replaces slot colors.
        getSpineObject2().setSlotColor4("circle", getArena().getColor())
    }
}
