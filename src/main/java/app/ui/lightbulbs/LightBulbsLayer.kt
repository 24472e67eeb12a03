/*
 * Shows and animates bulbs that are the children of a parent container, following the garland flag
 * of a BuildFlags model. The container is visible only when garlands are visible and either
 * lighting is enabled or an ad is playing. When it becomes visible, the layer updates elapsed time
 * and creates BulbItems lazily from every child, then updates them. The layer listens to the frame
 * timer only while it is visible and active and the style is 1 or 4, and it refreshes the bulbs on
 * each tick. The public timing fields are read by each BulbItem.
 */
package app.ui.lightbulbs

import app.util.AdsState
import app.util.Clock
import app.seasonal2.BuildFlags
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import timer.FrameTimer
import kotlin.math.floor
import kotlin.random.Random

class LightBulbsLayer(private val parent: DisplayObjectContainer, private val ticker: FrameTimer) {
    private var model: BuildFlags? = null
    private var active = false
    private var visible = false
    private var animating = false
    private var enabled = false
    /**
     * Built once, on the first visible update; setting scale later does not resize bulbs that
     * already exist.
     */
    private var bulbs: MutableList<BulbItem>? = null
    var elapsedTime: Long = 0
    private var startTimestamp: Long = 0
    var period = 3500f
    var maxAlpha = 1f
    var speed = 1f
    private var brightness = 1f
    var minAlpha = 0.5f
    var scale = 0.6f
    /**
     * Styles 1 and 3 use random colours and styles 2 and 4 use white; only 1 and 4 animate.
     */
    private var style: Int = 1

    private val modelListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val tickerListener = object : ChangeListener<Long> {
        override fun onEvent(value: Long) {
            onTick(value)
        }
    }

    init {
        // The container stays hidden until updateVisibility decides otherwise.
        parent.isVisible = false
        parent.isInteractive = false
    }

    private fun pickBulbColor(): Int {
        // Example: 6 colours and a random value of 0.5 give index 3.
        val i = floor(BULB_COLORS.size * Random.nextFloat()).toInt()
        when (style) {
            1, 3 -> return BULB_COLORS[i]
            4, 2 -> return 0xffffff
            else -> severe("unexpected style value, style=$style")
        }
        return 0xffffff
    }

    private fun createBulb(dob: DisplayObject): BulbItem {
        val color = pickBulbColor()
        val item = BulbItem(this, dob, color)
        item.setScale(scale)
        dob.isVisible = true
        return item
    }

    fun release() {
        setModel(null)
        ticker.onTick.removeListener(tickerListener)
    }

    private fun updateBulbs() {
        if (style == 3 || style == 2) {
            // Static styles fix elapsedTime at 0, so each bulb shows its full value.
            elapsedTime = 0
        }
        var bulbs = bulbs
        if (bulbs == null) {
            bulbs = ArrayList<BulbItem>()
            val n = parent.children.size
            for (i in 0..<n) {
                // Every child must be a DisplayObjectContainer, or the cast throws
                // ClassCastException.
                val e = parent.getChildAt(i) as DisplayObjectContainer
                e.isVisible = true
                bulbs.add(createBulb(e))
            }
            this.bulbs = bulbs
        }
        val n = bulbs.size
        for (i in 0..<n) {
            bulbs[i].update()
        }
    }

    private fun updateVisibility() {
        // Throws IllegalStateException unless setModel has stored a model.
        val model = checkNotNull(model)
        val value = (if (enabled || AdsState.adPlaying) model.isGarlandsVisible() else false)
        // Only a change in visibility does any work, so repeated events cost nothing.
        if (visible == value) {
            return
        }
        visible = value
        parent.isVisible = value
        if (value) {
            updateElapsedTime()
            updateBulbs()
        }
        updateTicker()
    }

    private fun updateTicker() {
        var h = visible && active
        // Even when visible and active, only styles 1 and 4 subscribe to ticks.
        h = h && (style == 1 || style == 4)
        if (animating == h) {
            return
        }
        animating = h
        if (h) {
            ticker.onTick.addListener(tickerListener)
        } else {
            ticker.onTick.removeListener(tickerListener)
        }
    }

    private fun updateElapsedTime() {
        val timeScale = AdsState.timeScale.toDouble()
        // Clock time is divided by the ad time scale; for example, 7000 at scale 2 gives 3500 with
        // startTimestamp 0.
        elapsedTime = (Clock.now().toDouble() / timeScale - startTimestamp).toLong()
    }

    fun setBrightness(value: Float) {
        brightness = value
    }

    fun setModel(model: BuildFlags?) {
        val lastModel = this.model
        // A model that is already set is only detached here
        if (lastModel != null) {
            lastModel.garlandsChanged.removeListener(modelListener)
            return
        }
        this.model = model
        model?.garlandsChanged?.addListener(modelListener)
        updateVisibility()
    }

    private fun onTick(elapsedMillis: Long) {
        // Covers a style changed to a static one while the ticker is still subscribed.
        if (style == 3 || style == 2) {
            return
        }
        updateElapsedTime()
        updateBulbs()
    }

    fun setActive(value: Boolean) {
        if (active == value) {
            return
        }
        active = value
        updateTicker()
    }

    fun setStyle(style: Int) {
        this.style = style
    }

    /**
     * The enabled flag comes from the light being on, and visibility is re-checked at once.
     */
    fun applyColorTransform(transform: FloatArray, enabled: Boolean) {
        parent.setColorTransform(transform)
        this.enabled = enabled
        updateVisibility()
    }

    companion object {
        private val BULB_COLORS: IntArray = intArrayOf(0xffffff, 0xfff600, 0x0091ff, 0x42ff61, 0xffa422, 0xff3434)
    }
}
