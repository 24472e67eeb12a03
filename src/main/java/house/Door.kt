/*
 * Drives a house room's door and TV screen from the room's night state. On enter it subscribes to
 * the room context's event bus, sets door visibility and picks a random TV show. Each light-switch
 * event re-runs visibility and recolouring, and onExit undoes the subscription and the tap
 * binding. The tap handler is bound to whichever door back, day or night, is shown, so each
 * visibility update moves it.
 */
package house

import kotlin.random.Random
import app.random.RandomUtil
import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import app.track.TapListener
import world.Room
import world.RoomScript

class Door(room: Room) : RoomScript(room) {
    /**
     * Door back that holds the tap binding; null until the first visibility update.
     */
    private var lastDoor: DisplayObject? = null

    val isOpen: Boolean
        get() = open
    private var open = false

    private val tapHandler = TapListener()
    private val tapListener = object : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            p("Door.onTap()")
        }
    }

    /**
     * Looked up on each access through the owning part, which must be a VillageHouse; any other
     * part type fails the cast.
     */
    private val housePart: DisplayObjectContainer
        get() = (part as VillageHouse).getContainer()

    private val doorBackDay: DisplayObject
        get() = housePart.getChildByName("door_back_day")

    private val doorBackNight: DisplayObject
        get() = housePart.getChildByName("door_back_night")

    /**
     * Unlike the other lookups, this reads the part's display object and tolerates both a missing
     * container and a missing child, hence the null-safe calls that use it.
     */
    private val door: DisplayObject?
        get() {
            val houseMc = part.displayObject as DisplayObjectContainer?
            return houseMc?.getChildByName("door")
        }

    private val tvScreen: DisplayObjectContainer
        get() = housePart.getChildByName("tv_screen") as DisplayObjectContainer

    private fun onRoomLightSwitch(value: Any?) {
        updateDoorVisibility()
        applyColorTransforms()
    }


    /**
     * Only the day back takes the day transform; the door, night back and TV screen share the
     * room's current one.
     */
    override fun applyColorTransforms() {
        door?.setColorTransform(colorTransform)
        doorBackDay.setColorTransform(dayColorTransform)
        doorBackNight.setColorTransform(colorTransform)
        tvScreen.setColorTransform(colorTransform)
    }

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        updateDoorVisibility()
    }

    /**
     * Example: night and closed hides the door, shows the night back and moves the tap binding to
     * it; by day the door stays hidden whatever open is.
     */
    private fun updateDoorVisibility() {
        val night = room.context.isNight
        door?.isVisible = night && open
        doorBackNight.isVisible = night
        doorBackDay.isVisible = !night
        val newDoor = (if (night) doorBackNight else doorBackDay)

        // lastDoor is only null before the first update, so every later call releases the prior
        // binding before rebinding.
        if (lastDoor != null) {
            tapHandler.detach()
        }

        newDoor.isInteractive = true
        lastDoor = newDoor
        tapHandler.attach(newDoor, tapListener)
    }

    /**
     * Shows the TV child whose name matches and hides the rest; with null every named child is
     * hidden.
     */
    private fun showOnly(name: String?) {
        tvScreen.children.forEach {
            it.isVisible = name == it.name
        }
    }

    /**
     * SHOW_COUNT is the last constant, so its ordinal (5) equals the number of shows and the
     * sentinel gets no slot.
     */
    private val weights = FloatArray(Show.SHOW_COUNT.ordinal)

    /**
     * Weights are indexed by Show ordinal and showNames lists names in the same order, so index 0
     * maps to news; NEWS carries the largest weight, 0.4 of the 0.9 total.
     */
    private fun pickRandomShow(): String {
        weights[Show.NEWS.ordinal] = 0.4f
        weights[Show.MOVIE.ordinal] = 0.2f
        weights[Show.FOOTBALL.ordinal] = 0.2f
        weights[Show.NOISE.ordinal] = 0.05f
        weights[Show.PAUSE.ordinal] = 0.05f
        val i = RandomUtil.weightedIndex(weights)
        return showNames[i]
    }

    override fun onEnter() {
        super.onEnter()
        room.context.eventBus.add(::onRoomLightSwitch)
        updateDoorVisibility()
        // Roughly 70% of entries show a picked channel; otherwise the screen is blanked.
        if (Random.nextFloat() > 0.3f) {
            showOnly(pickRandomShow())
        } else {
            showOnly(null)
        }
    }

    /**
     * Teardown mirrors onEnter: release the tap binding, unsubscribe from the bus, then let the
     * base class exit.
     */
    override fun onExit() {
        if (lastDoor != null) {
            tapHandler.detach()
        }
        room.context.eventBus.remove(::onRoomLightSwitch)
        super.onExit()
    }

    companion object {
        private val showNames = arrayOf(
            "news",
            "movie",
            "football",
            "noise",
            "pause",
        )

        enum class Show {
            NEWS,
            MOVIE,
            FOOTBALL,
            NOISE,
            PAUSE,
            SHOW_COUNT
        }
    }
}
