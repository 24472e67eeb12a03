package village.cow

import app.arena.ScriptArenaActor as ArenaActorBase

/**
 * Base for cow activities; cow casts the actor and throws if it is not a Cow.
 */
abstract class CowBase() : ArenaActorBase("cow") {
	protected val cow: Cow
		get() = getActor() as Cow

	companion object {
	}
}
