package app.window

import app.door.HouseBase
import app.landscape4.LandscapeView2
import rs.core.event.EventDispatcher

/**
 * A room of a house: the windows and doors that share one light. The light goes on when it gets
 * dark while the people of the room are up (from randomMin to randomMax, local hours; past
 * midnight when randomMax is the smaller), and off at daybreak or bedtime; a tap on a window
 * switches it by hand until the next of those changes. [kind] tells the builder's rooms apart:
 * 1 a basic room, 2 a room of its own name.
 */
class DisplayContainer(val house: HouseBase, val kind: Int) {

    val lights = Lights()

    /** The hour the people get up. NaN: no hours, the light follows the dark alone. */
    var randomMin = Float.NaN

    /** The hour they go to bed. */
    var randomMax = Float.NaN

    /** The same hours under the names a garland house sets them by. */
    var spreadX: Float
        get() = randomMin
        set(value) { randomMin = value }

    var spreadY: Float
        get() = randomMax
        set(value) { randomMax = value }

    val parts = ArrayList<RoomPart>()

    private var shouldBeOn: Boolean? = null

    init {
        house.addRoom(this)
    }

    fun addChild(part: RoomPart) {
        parts.add(part)
        if (house.isAttached) part.onAttach()
    }

    fun add(part: RoomPart) = addChild(part)

    /** The landscape the house shows in. */
    fun getLandscape(): LandscapeView2 = house.landscape

    fun isAwake(hour: Float): Boolean {
        val from = randomMin
        val to = randomMax
        if (from.isNaN() || to.isNaN()) return true
        return if (from <= to) hour >= from && hour < to else hour >= from || hour < to
    }

    /**
     * Sets the light for the darkness and the local hour; a hand switch stands until the rule's
     * answer changes.
     */
    fun updateLights(dark: Boolean, hour: Float) {
        val on = dark && isAwake(hour)
        if (shouldBeOn == on) return
        shouldBeOn = on
        lights.setOn(on)
    }

    class Lights {
        val onChange = EventDispatcher<Any?>()

        private var on = false

        val isOn: Boolean
            get() = on

        fun setOn(value: Boolean) {
            if (on == value) return
            on = value
            onChange.dispatch(this)
        }
    }
}
