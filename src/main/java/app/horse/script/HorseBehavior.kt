package app.horse.script

import app.horse2.HorseActor
import rs.lib.mp.gl.actor.Actor2dScript

/**
 * Base for horse scripts; actor must be a HorseActor or the cast throws.
 */
abstract class HorseBehavior(horse: HorseActor) : Actor2dScript(horse) {
    // the script's actor, typed as a horse
    val horse: HorseActor
        get() = getActor() as HorseActor
}
