package app.door

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.window.DisplayContainer
import app.window.RoomPart
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A house of a landscape: a landscape part whose clip is [path] in its parent's container, [scale]
 * meters away. It holds its rooms and, in them, its windows and doors: the subclass makes them in
 * [buildScene] (or [buildHouse], [populateScene]) when the part is initialised, through [builder];
 * they are attached while the house's clip is, lit by the landscape's dark and the people's hours,
 * and coloured with the landscape's day and night colours.
 */
abstract class HouseBase(path: String, scale: Float) : BaseScreen(path) {

    val id: String = path

    /** The house's distance, which the air's colour covers. */
    val offset = scale

    /** Landscape units to the screen units of the house's clip (its enter points, smoke). */
    val scaleFactor: Float
        @JvmName("houseScaleFactor") get() = getScaleFactor()

    val metersWorldToScreen: Float
        get() = scaleFactor

    val builder = HouseBuilder(this)

    /** The house as the rooms' builder sees it. */
    val houseView: HouseBase
        get() = this

    val house: HouseBase
        get() = this

    fun asHouse(): HouseBase = this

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

    private val model = Model()

    /** The part the house's scene hangs under (its garden area); kept only. */
    private var sceneRoot: BaseScreen? = null

    init {
        setDistance(scale)
        setPseudoZ(scale)
    }

    fun setSceneRoot(root: BaseScreen) {
        sceneRoot = root
    }

    /** The house's door: where walkers go in and out. */
    fun model(): HouseDoor = doors.first()

    fun getModel(): Model = model

    /** The house's clip. */
    fun getContent(): DisplayObjectContainer = getContainer()

    /** The clips that glow in the lit windows, named as their windows. */
    fun getLightsContainer(): DisplayObjectContainer? = getContent().getChildByNameOrNull("lights") as DisplayObjectContainer?

    internal fun addRoom(room: DisplayContainer) {
        rooms.add(room)
    }

    fun addPart(part: BaseScreen) = addChild(part)

    override fun buildScene() {
        buildHouse()
        populateScene()
    }

    protected open fun buildHouse() {
    }

    protected open fun populateScene() {
    }

    override fun onAttach() {
        isAttached = true
        parts.forEach { it.onAttach() }
        update()
    }

    override fun onDetached() {
        parts.forEach { it.onDetach() }
        isAttached = false
    }

    override fun onDispose() {
        parts.forEach { it.onDispose() }
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light || delta.visibility || delta.seasonChanged || delta.timeUpdate) update()
    }

    override fun onActiveChanged(b: Boolean) {
        setPlaying(b)
    }

    fun setPlaying(play: Boolean) {
        parts.forEach { it.play(play) }
    }

    /** Fills the day and night colours from the context's light and air; the house's body (as a snow part's) takes the day's. */
    open fun applyColorTransforms(colorTransform: FloatArray, parentColorTransform: FloatArray?, forceUpdate: Boolean) {
        context.applyColor(colorTransform, offset)
        context.applyColor(lightColorTransform, offset, "light")
        getContent().getChildByNameOrNull("body")?.setColorTransform(colorTransform)
    }

    /** Lights the rooms by the context's dark and local hour, and colours the parts. */
    fun update() {
        applyColorTransforms(colorTransform, null, true)
        val moment = context.moment
        val hour = (moment.getLocalTime() - moment.getDayStart()) / HOUR_MS
        val dark = context.light.isDark
        rooms.forEach { it.updateLights(dark, hour) }
        parts.forEach { it.colorsChanged() }
        model.state.setNight(dark)
    }

    /** What the house's lighting follows: its state, night while the landscape is dark. */
    class Model {
        val state = State()
    }

    class State {
        val changed = EventDispatcher<Any?>()

        var isNight = false
            private set

        internal fun setNight(value: Boolean) {
            if (isNight == value) return
            isNight = value
            changed.dispatch(this)
        }
    }

    companion object {
        private const val HOUR_MS = 3_600_000f
    }
}
