/*
 * Configures the tree actor's spine assets. Once a skin is applied, it registers sound events,
 * loads the setup pose and starts two looping tracks: "idle" on track 0 and "idle_storm" on track
 * 1 at zero alpha, which TreeLayer blends in by wind strength.
 */
package village.trees

import app.arena.Arena
import app.arena.ArenaActor
import app.util.FloatRange
import app.village.VillageArena

class TreeActor(arena: Arena) : ArenaActor(arena) {
    init {
        name = "tree"
        boundsAnimation = "idle"
        assetName = "grandpa"
        atlasName = "grandpa"
        extraAtlases = arrayOf("tree.skel")
        texturePath = "tree"
        isInteractive = false
        scale = 0.78124994f
    }

    /**
     * setToSetupPose runs before the tracks are set, and update(0) applies them once, so the first
     * visible frame already shows the idle pose. The shadow slot takes the arena's backdrop color.
     */
    override protected fun onSkinApplied() {
        val spineData = spineObject.stateData
        // Each of the two mega shake event names is added at six positions.
        spineData.addEvent("kick_tree", 57, "snd")
        spineData.addEvent("shake_apple_tree", 63, "snd")
        spineData.addEvent("shake_apple_tree_mega", 70, "snd")
        spineData.addEvent("shake_apple_tree_mega", 80, "snd")
        spineData.addEvent("shake_apple_tree_mega", 90, "snd")
        spineData.addEvent("shake_apple_tree_mega", 100, "snd")
        spineData.addEvent("shake_apple_tree_mega", 112, "snd")
        spineData.addEvent("shake_apple_tree_mega", 117, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 69, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 79, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 89, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 99, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 111, "snd")
        spineData.addEvent("shake_apple_tree_mega2", 116, "snd")
        spineObject.setDefaultMix(0.25f)
        spineObject.isPlaying = true
        spineObject.skeleton.setToSetupPose()
        spineObject.setSlotColor4("tree_shadow", (arena as VillageArena).backdropColor)
        val state = spineObject.state
        state.setAnimation(0, "idle", true)
        state.setAnimation(1, "idle_storm", true).setAlpha(0f)
        spineObject.update(0f)
        isVisible = true
    }


    companion object {
        /**
         * TreeLayer multiplies this by the wind actor's screen scale and subtracts the result from
         * the tree's x to place the wind skeleton.
         */
        val bodyHeight = 59f
        val offsetRange = FloatRange(-700f, -400f)
    }
}
