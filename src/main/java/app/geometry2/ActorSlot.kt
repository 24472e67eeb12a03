package app.geometry2

import app.landscape4.BaseScreen
import app.random.RandomSource
import app.time.Timer
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject

/**
 * A sea creature that [SeaSleepController] spawns; [mode] 0, 1 or 2 is its kind. Its look is shown
 * nowhere, so its [body] is a plain placeholder square, one colour a kind, put at a random place
 * across the view once it is attached (none while the view has no width: it could not be placed).
 * [appear] shows it at once where it rests; [start] lets it swim across to the view's edge, where
 * its controller releases it.
 */
class ActorSlot(private val mode: Int) : BaseScreen() {
    var body: DisplayObject? = null
        private set

    private val timer = Timer(STEP_MS)
    private val tickListener = ChangeListener<Timer> { swim() }

    override fun onAttach() {
        val width = landscapeView.width2.toFloat()
        if (width <= 0f) return
        val body = ColorRectangle()
        body.name = "seaCreature$mode"
        body.setSize(SIZE, SIZE)
        body.color = COLORS[mode.coerceIn(0, COLORS.size - 1)]
        body.x = RandomSource.nextFloat() * width
        body.isVisible = false
        getContainer().addChild(body)
        this.body = body
    }

    fun appear(now: Boolean) {
        val body = body ?: return
        body.isVisible = true
        if (!now) start()
    }

    override fun start() {
        if (!started) super.start()
        val body = body ?: return
        body.isVisible = true
        timer.onTick.add(tickListener)
        timer.start()
    }

    private fun swim() {
        val body = body ?: return
        body.x += SPEED * STEP_MS / 1000f
        if (body.x < landscapeView.width2) return
        (parent as? SeaSleepController)?.onCreatureReleased(this) ?: dispose()
    }

    override fun onDetached() {
        timer.onTick.remove(tickListener)
        timer.stop()
        body?.let { getContainer().removeChild(it) }
        body = null
    }

    companion object {
        /** README "Where the code shows no rule": a creature's size and swim speed (px, px a second). */
        private const val SIZE = 12f
        private const val SPEED = 40f
        private const val STEP_MS = 40L
        private val COLORS = intArrayOf(0x2f4f6f, 0x6f6f2f, 0x8f3f3f)
    }
}
