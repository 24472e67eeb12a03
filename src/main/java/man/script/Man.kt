package man.script

import app.landscape4.LandscapeView
import galvira.StreetLocation
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A man walking the street landscapes: the actor that street routes, benches, gates, cafe chairs,
 * trains and vehicles hand around. Its callers make it a creature (ManScript's ActorScript takes an
 * app.creature.Creature, and CreatureFactory's creatures are cast to it); Creature waits on the
 * armature engine (app.armature), so Man stands on Creature's own base, LandscapeActor, until then.
 */
abstract class Man(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    /**
     * The street location the man entered last on his route; null before his route enters one.
     */
    var currentLocation: StreetLocation? = null
        private set

    /**
     * Walking speed before the man's own scale: ManSpawner sets it from the street's vector scale
     * and scales a body script's speed by it.
     */
    @JvmField
    var baseSpeed = 0f

    /**
     * The route scripts call the location's onEnter() themselves; here the man only takes it as his
     * current location.
     */
    fun enterLocation(location: StreetLocation) {
        currentLocation = location
    }
}
