/*
 * Binds a named window in a house's display tree to the room lights, treating lights on as night.
 * On attach it finds the window's clips by name under windows_night and windows_day and can lay a
 * VillagePart over the night back clip. It then follows the lights' change event to switch between
 * night and day clips and apply colour transforms. A tap on a clip toggles the lights through
 * NightSwitchListener, unless the hosted part handles the change; otherwise a switch sound panned
 * to the window plays first. onAttach must run before any visibility or colour update, since it
 * sets the lateinit clips.
 */
package app.window

import app.geometry.Vec2
import app.landscape4.LandscapeView
import app.sound.SoundPool2
import app.track.TapListener
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class Window2(room: DisplayContainer, name: String) : RoomPart(room) {

    /**
     * Null when the night root has no front group or the group has no clip with this window's
     * name.
     */
    private var nightFrontMc: DisplayObjectContainer? = null
    private lateinit var nightBackMc: DisplayObjectContainer
    /**
     * Parent of the night host: the night root's back group if present, otherwise the night root
     * itself.
     */
    private lateinit var nightHostBackMc: DisplayObjectContainer
    private var dayBackMc: DisplayObjectContainer? = null

    /**
     * True between onAttach and onDetach; the nightHost setter uses it to tell whether the old
     * host is still in the display tree.
     */
    private var attached: Boolean = false

    private val objectName: String = name
    private var interactive: Boolean = false

    private val dayListeners = TapListener()
    private val frontListeners = TapListener()
    private val nightListeners = TapListener()

    /**
     * Replacing the host while attached removes the old one from the tree without hiding or
     * disposing it, and the new one is added only by the next onAttach.
     */
    var nightHost: VillagePart? = null
        set(host) {
            field?.takeIf { attached }?.let { nightHostBackMc.removeChild(it) }
            field = host
        }

    private val nightSwitchListener = NightSwitchListener(room, this)

    private val nightEventListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            updateVisibility()
        }
    }

    /**
     * Looked up on every call and null-safe, because the lights container or the named child may
     * be absent.
     */
    private fun findNightChild() = house.getLightsContainer()?.getChildByName(objectName)

    private fun playLightSwitch(lightsOn: Boolean) {
        val landscape: LandscapeView = room.getLandscape().getView()
        // Without a sound pool no sound plays.
        val pool: SoundPool2 = landscape.context.soundPool ?: return
        val windowPosition = Vec2(0f, 0f)
        // The back clip's origin is converted to global and then to landscape-local coordinates to
        // find its horizontal place.
        val globalWindowPosition = nightBackMc.localToGlobal(windowPosition)
        val localPoint = landscape.getContainer().globalToLocal(globalWindowPosition)
        // Horizontal position mapped to -1..1 across the landscape width
        val x = localPoint.components[0] / landscape.getWidth() * 2 - 1
        // Example: local x 300 in a 1200-wide landscape gives 300/1200*2-1 = -0.5, passed as the
        // third argument.
        pool.playSound("core/" + "light_switch", 0.1f, x, 0)
    }

    /**
     * Shows the night clips and the host and hides the day clip when the lights are on, then
     * refreshes colours and interactivity through updateColorTransform.
     */
    private fun updateVisibility() {
        val isNight = room.lights.isOn
        findNightChild()?.isVisible = isNight
        nightFrontMc?.isVisible = isNight
        nightBackMc.isVisible = isNight
        nightHost?.isVisible = isNight
        dayBackMc?.isVisible = !isNight
        updateColorTransform()
    }

    private fun setInteractiveState(value: Boolean) {
        // The early return keeps the listeners from being attached twice to the same clips.
        if (interactive == value) return
        interactive = value
        nightFrontMc?.isInteractive = value
        nightBackMc.isInteractive = value
        dayBackMc?.isInteractive = value
        if (value) {
            nightFrontMc?.let { frontListeners.attach(it, nightSwitchListener) }
            nightListeners.attach(nightBackMc, nightSwitchListener)
            dayBackMc?.let { dayListeners.attach(it, nightSwitchListener) }
        } else {
            // Detaches only what was attached: the front listener only if a front clip exists, the
            // day listener only if it reports being attached.
            if (nightFrontMc != null) {
                frontListeners.detach()
            }
            nightListeners.detach()
            if (dayListeners.isAttached) {
                dayListeners.detach()
            }
        }
    }

    override fun onAttach() {
        attached = true
        val house = house
        // The night root and the named back clip are required, and a missing one throws; the front
        // and day clips are optional.
        var nightRoot = house.getContent().getChildByNameOrNull("windows_night") as DisplayObjectContainer?
        if (nightRoot == null) {
            val landscape: LandscapeInfo? = room.getLandscape().getInfo()
            throw IllegalStateException("windowsNight is null, house=${house.id}, landscape=${landscape?.id}")
        }
        val frontRoot = nightRoot.getChildByNameOrNull("front") as DisplayObjectContainer?
        if (frontRoot != null) {
            nightFrontMc = frontRoot.getChildByNameOrNull(objectName) as DisplayObjectContainer?
        }
        val backRoot = nightRoot.getChildByNameOrNull("back") as DisplayObjectContainer?
        if (backRoot != null) {
            nightRoot = backRoot
        }
        nightHostBackMc = nightRoot
        nightBackMc = nightRoot.getChildByNameOrNull(objectName) as DisplayObjectContainer?
            ?: throw IllegalStateException("backMc is null, name=" + objectName)
        val dayRoot = house.getContent().getChildByNameOrNull("windows_day") as DisplayObjectContainer?
        if (dayRoot != null) {
            dayBackMc = dayRoot.getChildByNameOrNull(objectName) as DisplayObjectContainer?
        }
        // The host is placed at the back clip's position and size in the same parent, and starts
        // visible only when the lights are on.
        val host = nightHost
        if (host != null) {
            nightHostBackMc.addChild(host)
            host.x = nightBackMc.x
            host.y = nightBackMc.y
            val display = DisplayUtil
            val width = display.widthOf(nightBackMc)
            host.setSize(width, display.heightOf(nightBackMc))
            host.isVisible = room.lights.isOn
            host.show()
        }
        // Subscribes to light changes, then syncs at once so the initial state matches the current
        // lights.
        room.lights.onChange.add(nightEventListener)
        updateVisibility()
    }

    /**
     * Reverses onAttach: it unsubscribes, removes and hides the host, then clears attached and
     * disables taps.
     */
    override fun onDetach() {
        room.lights.onChange.remove(nightEventListener)
        val host = nightHost
        if (host != null) {
            nightHostBackMc.removeChild(host)
            host.hide()
        }
        attached = false
        setInteractiveState(false)
    }

    /**
     * Setting nightHost to null goes through the setter, which removes the disposed host from the
     * tree only if still attached.
     */
    override fun onDispose() {
        room.lights.onChange.remove(nightEventListener)
        nightHost?.dispose()
        nightHost = null
    }

    protected override fun setPlaying(play: Boolean) {
        nightHost?.setPlay(play)
    }

    /**
     * Only the clips for the current phase get a transform: the night clips and host when the
     * lights are on, the day clip otherwise.
     */
    protected override fun updateColorTransform() {
        if (room.lights.isOn) {
            findNightChild()?.setColorTransform(nightColorTransform)
            nightFrontMc?.setColorTransform(nightColorTransform)
            nightBackMc.setColorTransform(nightColorTransform)
            nightHost?.setColorTransform(nightColorTransform)
        } else {
            dayBackMc?.setColorTransform(dayColorTransform)
        }
        // Taps are enabled only while the landscape level is at most 0.7, e.g. 0.5 enables them
        // and 0.8 disables them.
        val isInteractive = room.getLandscape().getLevel() <= 0.7f
        setInteractiveState(isInteractive)
    }

    /**
     * Handles a tap on any window clip by toggling the lights.
     */
    private class NightSwitchListener(private val room: DisplayContainer, private val window: Window2) : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            val toNight = !room.lights.isOn
            val host = window.nightHost
            // A host returning true consumes the tap, so no sound plays and the lights stay as
            // they are.
            if (host != null && host.handleNightChange(toNight)) {
                return
            }
            window.playLightSwitch(toNight)
            room.lights.setOn(toNight)
        }
    }

    companion object
}
