package app.door

import app.color.ColorVectors
import app.thunder.LandscapeContext
import app.window.DisplayContainer
import app.window.RoomPart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A house of a landscape, found under [path] in the landscape's clips, [scale] meters away. It
 * holds its rooms and, in them, its windows and doors: buildScene makes them each time the
 * house's clip is attached, and they go when it is detached. The landscape's context lights the
 * rooms by night and gives the day and night colours.
 */
abstract class HouseBase(val path: String, scale: Float) {

    val id: String
        get() = path

    /** The house's distance, which the air's colour covers. */
    val offset = scale

    lateinit var context: LandscapeContext

    val rooms = ArrayList<DisplayContainer>()

    val parts: List<RoomPart>
        get() = rooms.flatMap { it.parts }

    val doors: List<HouseDoor>
        get() = parts.filterIsInstance<HouseDoor>()

    /** The colour of what the daylight lights. */
    val colorTransform = ColorVectors.createVector()

    /** The colour of what shines by itself at night: a lit window, an open door. */
    val lightColorTransform = ColorVectors.createVector()

    var isAttached = false
        private set

    private var content: DisplayObjectContainer? = null

    fun getContent(): DisplayObjectContainer = checkNotNull(content) { "house $path is not attached" }

    /** The clips that glow in the lit windows, named as their windows. */
    fun getLightsContainer(): DisplayObjectContainer? = content?.getChildByNameOrNull("lights") as DisplayObjectContainer?

    internal fun addRoom(room: DisplayContainer) {
        rooms.add(room)
    }

    protected abstract fun buildScene()

    fun attach(content: DisplayObjectContainer) {
        this.content = content
        buildScene()
        isAttached = true
        parts.forEach { it.onAttach() }
    }

    fun detach() {
        parts.forEach {
            it.onDetach()
            it.onDispose()
        }
        rooms.clear()
        isAttached = false
        content = null
    }

    fun setPlaying(play: Boolean) {
        parts.forEach { it.play(play) }
    }

    /** Fills the day and night colours from the context's light and air. */
    open fun applyColorTransforms(colorTransform: FloatArray, parentColorTransform: FloatArray?, forceUpdate: Boolean) {
        context.applyColor(colorTransform, offset)
        context.applyColor(lightColorTransform, offset, "light")
    }

    /** Lights the rooms by the context's dark and local hour, and colours the parts. */
    fun update() {
        applyColorTransforms(colorTransform, null, true)
        val moment = context.moment
        val hour = (moment.getLocalTime() - moment.getDayStart()) / HOUR_MS
        rooms.forEach { it.updateLights(context.light.isDark, hour) }
        parts.forEach { it.colorsChanged() }
    }

    companion object {
        private const val HOUR_MS = 3_600_000f
    }
}
