package man.script

import app.street2.StreetCreatureContext
import galvira.Street
import galvira.StreetLocation
import galvira.StreetLife

// A street man's ties to his street (held with the start's cycle: the street is still pending).

/** The street he walks (his context is the street's). */
val Man.welriVex: StreetLife
    get() = (creatureContext as StreetCreatureContext).getWelriVex()

/** Puts the man on the street: the men controller counts him from here. */
fun Man.setup() {
    if (parent == null) welriVex.addActor(this)
}

/** Stands the man at a location on the street and puts him on the street if he is not yet there. */
fun Man.placeAt(location: StreetLocation?) {
    if (location == null) return
    worldX = if (location.road is Street) location.resolvePosition() else location.positionX
    worldZ = location.positionZ
    if (location.direction != 0) direction = location.direction
    enterLocation(location)
    setup()
}

fun Man.setLocation(location: StreetLocation) = placeAt(location)

/** An effect that runs along with his script. */
fun Man.addScript(effect: HeartEffect) {
    effects.add(effect::update)
}
