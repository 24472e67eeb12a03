package app.creature

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * Keeps the creature as its concrete type, alongside the actor handed to Actor2dScript.
 */
abstract class ActorScript(creature: Creature): Actor2dScript(creature) {
    @JvmField
    var creature: Creature = creature
}
