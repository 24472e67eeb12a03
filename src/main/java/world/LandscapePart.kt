package world

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.color.ColorVectors
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A landscape part that shows a house of its own, named [name], [stage] meters away. The subclass
 * makes its image ([houseDisplay], shown in the part's display object), its effects (chimney smoke:
 * [createEffects], once, as child parts) and its rooms ([initDoor] each time the house shows, through
 * [roomFactory]; [clearDoor] when it goes). The rooms' scripts are entered when the house shows and
 * left when it goes. The house takes the landscape's day colour and, for what shines by itself at
 * night, its light colour; each room's light follows the landscape's dark.
 */
abstract class LandscapePart(name: String, val stage: Float) : BaseScreen(name) {

    /** The house's image; the part's display object holds it. */
    var houseDisplay: DisplayObjectContainer? = null

    val roomFactory = RoomFactory(this)

    /** The colour of what the daylight lights. */
    val dayColorTransform = ColorVectors.createVector()

    /** The colour of what shines by itself at night: a lit window, an open door, a TV. */
    val lightColorTransform = ColorVectors.createVector()

    private val effects = ArrayList<BaseScreen>()

    init {
        setDistance(stage)
    }

    protected open fun createEffects() {
    }

    protected fun addEffect(effect: BaseScreen) {
        effects.add(effect)
        addChild(effect)
    }

    /** Makes the rooms through [roomFactory]; called each time the house shows. */
    protected open fun initDoor() {
    }

    /** Leaves and forgets the rooms; called each time the house goes. */
    protected open fun clearDoor() {
        roomFactory.rooms.forEach { it.exit() }
        roomFactory.rooms.clear()
    }

    /** Colours the house: [night] while the landscape is dark. */
    protected open fun updateColorTransform(dayColorTransform: FloatArray, nightColorTransform: FloatArray, night: Boolean) {
    }

    /** Colours [room]'s window clip: lit, it shines by itself (the light colour); else it takes the day's. */
    internal fun updateWindow(room: Room) {
        val window = houseDisplay?.getChildByNameOrNullRecursive(room.name) ?: return
        window.setColorTransform(if (room.lamp.isLit()) lightColorTransform else dayColorTransform)
    }

    /** True once the house's own load has succeeded (the culture is followed from then on). */
    protected fun needsCultureUpdates(): Boolean = houseDisplay != null

    /** Takes the effects off the house image before it is replaced. */
    protected fun detachFire() {
        effects.forEach { if (it.attached) it.detach() }
    }

    /** Puts the effects back over the new house image [house]. */
    protected fun attachFire(house: DisplayObjectContainer) {
        effects.forEach { if (!it.attached) it.attach() }
    }

    override fun onInit() {
        createEffects()
    }

    override fun onAttach() {
        initDoor()
        updateColors()
        roomFactory.rooms.forEach { it.enter() }
    }

    override fun onDetached() {
        clearDoor()
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light || delta.visibility || delta.seasonChanged) updateColors()
    }

    private fun updateColors() {
        if (!attached) return
        context.computeColorTransform(dayColorTransform, stage)
        context.computeColorTransform(lightColorTransform, stage, "light")
        val night = context.light.isDark
        updateColorTransform(dayColorTransform, lightColorTransform, night)
        roomFactory.rooms.forEach { it.setNight(night) }
    }
}
