/*
 * Actor event of type "state" carrying the new and previous state codes.
 */
package app.street.actor

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PhysicsActor

class ActorStateEvent(actor: PhysicsActor, val toState: Int, val fromState: Int) :
  ActorEvent("state", actor)
