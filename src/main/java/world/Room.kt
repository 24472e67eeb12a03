package world

import rs.core.event.EventDispatcher

/**
 * A room of a house part: the window clip [name] of the house and the scripts that run in it (a
 * door, a TV). Its light is on while the landscape is dark; each switch goes out on the context's
 * event bus and recolours the scripts. Its window shines by itself while its [lamp] is lit.
 */
class Room(val part: LandscapePart, val name: String) {
    val context = Context()

    private val scripts = ArrayList<RoomScript>()

    fun add(script: RoomScript) {
        scripts.add(script)
    }

    internal fun enter() {
        scripts.forEach { it.onEnter() }
    }

    internal fun exit() {
        scripts.forEach { it.onExit() }
    }

    /** The window's lamp: lit while the landscape is dark, unless locked (a staged shot keeps its own pattern). */
    val lamp = Lamp()

    inner class Lamp {
        var isLocked = false
        private var lit = false

        fun isLit(): Boolean = lit

        fun setLit(value: Boolean) {
            lit = value
            part.updateWindow(this@Room)
        }
    }

    internal fun setNight(night: Boolean) {
        if (lamp.isLocked) part.updateWindow(this) else lamp.setLit(night)
        scripts.forEach { it.applyColorTransforms() }
        if (context.isNight == night) return
        context.isNight = night
        context.eventBus.dispatch(this)
    }

    class Context {
        var isNight = false
            internal set

        val eventBus = EventDispatcher<Any?>()
    }
}
