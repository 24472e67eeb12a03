package app.thunder

import rs.core.event.EventDispatcher

/**
 * Holds a landscape's [Culture] and tells [onChange] listeners when it changes.
 */
class CultureController {
    @JvmField
    val onChange = EventDispatcher<CultureController>()

    var culture = Culture.WEST
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }
}
