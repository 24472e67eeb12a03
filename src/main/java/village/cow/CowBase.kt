package village.cow

import app.arena.ScriptArenaActor as ArenaActorBase

/**
 * Base for cow activities; cow casts the actor and throws if it is not a Cow.
 */
abstract class CowBase() : ArenaActorBase("cow") {
	protected val cow: Cow
		get() = getActor() as Cow

	// the intro scene's hooks (as the dog's scenes have them)
	/** The scene's next steps, asked each time its queue has run dry. */
	protected open fun onPrepare() {
	}

	override fun onThink() {
		onPrepare()
	}

	/** The cow back in its setup pose. */
	fun resetState() = cow.resetState()

	/** The scene's phase; nothing shown reads it: kept only. */
	var phase = 0

	/** The cow's village (its walk levels, its grandma), as the intro names it. */
	fun getLandscape(): app.village.VillageArena = spineRoot as app.village.VillageArena

	companion object {
	}
}
