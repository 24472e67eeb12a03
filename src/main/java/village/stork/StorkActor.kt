/*
 * One stork actor class serves both parents. It names itself father, and MotherLife renames the
 * mother. Only once the skin is applied does it become visible, and it then tags frames of fly_in
 * and fly_out with snd events.
 */
package village.stork

import app.arena.Arena
import app.arena.ArenaActor
import app.cache.NameHasher
import rs.lib.mp.spine.SpineAnimationData

class StorkActor(arena: Arena) : ArenaActor(arena) {
	init {
		name = "father"
		isInteractive = false
		assetName = "storks"
		atlasName = assetName
		extraAtlases = arrayOf<String>("stork.skel")
		setFacing(2)
		scale = 0.25f
	}
	
	override fun onSkinApplied() {
		isVisible = true
		val data: SpineAnimationData = spineObject2.stateData
		data.addEvent("fly_in", 0, "snd")
		data.addEvent("fly_in", 15, "snd")
		data.addEvent("fly_in", 31, "snd")
		data.addEvent("fly_in", 43, "snd")
		data.addEvent("fly_in", 54, "snd")
		data.addEvent("fly_out", 43, "snd")
		data.addEvent("fly_out", 62, "snd")
		data.addEvent("fly_out", 76, "snd")
		data.addEvent("fly_out", 88, "snd")
	}
	
	companion object {
		val idleAnimations: Array<String> = NameHasher.names("idle_", 4, 1)
	}
}
