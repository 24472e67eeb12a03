/*
 * Loops the nest's idle animation for as long as this script runs, with script commands switched
 * off.
 */
package village.stork

import app.arena.ScriptArenaActor

class NestLife(private val host: StorksPart) : ScriptArenaActor("StorkNestLife") {
	init {
		scriptCommands.setEnabled(false)
	}
	
	protected override fun onThink() {
		addLoop(idleNestAnimation)
	}
	
	companion object {
		private val idleNestAnimation: String = "idle_nest"
	}
}
