package man.script

import app.creature.Creature
import app.creature.CreatureContext
import galvira.StreetLocation

/**
 * A man walking the street landscapes: the actor that street routes, benches, gates, cafe chairs,
 * trains and vehicles hand around: a creature (ManScript's ActorScript takes an app.creature.Creature,
 * and CreatureFactory's creatures are cast to it).
 */
abstract class Man(creatureContext: CreatureContext) : Creature(creatureContext) {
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
