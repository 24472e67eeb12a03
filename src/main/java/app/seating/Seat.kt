/*
 * A bench place; isOccupied depends only on man, not on reserved.
 */
package app.seating

import man.script.Man

class Seat(val bench: Bench) {

    var worldX = 0f
    var man: Man? = null
    var reserved = false

    val isOccupied: Boolean
        get() = man != null
}
