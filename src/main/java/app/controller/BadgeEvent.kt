/*
 * An event named "badge" that carries the badge control whose visibility changed.
 */
package app.controller

import rs.core.event.Event

class BadgeEvent(private val badge: ControllerBase) : Event("badge") {
    fun getBadge() = badge
}
