/*
 * Animates small coloured markers that slide sideways over a ramp graphic. On attach, a sibling
 * container is inserted just above the ramp's display object with the same position and scale, and
 * 20 markers are created in it, plus one more when the context light is dark. A timer listener
 * moves each marker by its signed size on every tick and wraps it between 10 and 830 scaled units.
 * Every handled context change clears all markers and rebuilds them with fresh random positions,
 * speeds and colours.
 */
package city.scene

import app.color.ColorUtil
import app.util.BuildConfig
import app.landscape4.BaseScreen
import app.random.RandomUtil
import app.random.RandomSource
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.time.Timer
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer

class CarLightsRampLandscape : BaseScreen("ramp_mc") {

    private lateinit var carLightsSprite: DisplayObjectContainer
    private lateinit var carLights: ArrayList<SizedMarker>
    /**
     * The timer's argument is multiplied by timeScale, and the step in the tick listener is
     * divided by it.
     */
    private val ticker = Timer((BuildConfig.timeScale * 40f).toLong())

    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            val meter = getScaleFactor()

            for (carLight in carLights) {
                // Size carries both speed and direction. For example, speed 0.5 at scale factor 2
                // gives size 1.0, or -1.0 for an inactive marker, so with timeScale 1 the marker
                // moves 1 unit right or left per tick.
                val dx = carLight.size / BuildConfig.timeScale
                carLight.x = carLight.x + dx

                // A marker that leaves either end jumps to the other end, so the band never
                // empties. At scale factor 2, a marker past 1660 returns to 20.
                if (carLight.x > 830f * meter) {
                    carLight.x = 10f * meter
                } else if (carLight.x < 10f * meter) {
                    carLight.x = 830f * meter
                }
            }
        }
    }

    init {
        setOwnZ(1500f)
    }

    private fun clearCarLights() {
        for (carLight in carLights) {
            carLight.requireParent().removeChild(carLight)
        }
        carLights = ArrayList()
    }

    private fun createCarLights(isNight: Boolean) {
        val meter = getScaleFactor()
        clearCarLights()

        // There are always twenty markers, plus one more at night. Each gets a scaled x from
        // RandomUtil.lerp over 10 to 830, and y stays 0 in the container's own space.
        for (j in 1..20) {
            val carLight = createCarLight("light_" + j + "_mc", isNight)
            carLight.x = RandomUtil.lerp(10f, 830f) * meter
            carLight.y = 0f
        }

        if (isNight) {
            val policeCarLight = createCarLight("police_mc", isNight)
            policeCarLight.x = RandomUtil.lerp(10f, 830f) * meter
            policeCarLight.y = 0f
        }
    }

    private fun createCarLight(name: String, isNight: Boolean): SizedMarker {
        val W = 2f * getScaleFactor()
        val H = 2f * getScaleFactor()
        val carLight = SizedMarker(W, H)
        carLightsSprite.addChild(carLight)

        val random = RandomSource.Default
        // Active markers get a positive size and move right, while inactive ones move left. The
        // same flag also picks the night colour.
        carLight.isActive = random.nextFloat() < 0.5f
        // Speed falls between 0.2 and 0.6, with a one-in-ten chance of a fixed 1.0.
        var speed = 0.2f + 0.4f * random.nextFloat()

        if (random.nextFloat() < 0.1f) {
            speed = 1f
        }

        val M = getScaleFactor()
        var size = speed * M
        if (!carLight.isActive) {
            size = -size
        }
        carLight.size = size
        // Only markers in this list are moved by the tick listener and removed by clearCarLights.
        carLights.add(carLight)

        if (isNight) {
            // At night the colour follows direction: right-moving markers are white and
            // left-moving ones are red.
            carLight.color = if (carLight.isActive) 0xffffff else 0xff0000
        } else {
            var color = RandomUtil.pickRandomInt(CAR_LIGHT_COLORS)
            color = ColorUtil.adjustBrightness(color, 0.2f)
            carLight.color = color
        }
        return carLight
    }

    private fun refreshCarLights() {
        updateCarLightColors()
    }

    private fun updateCarLightColors() {
        applyGroundColor(displayObject, 1500f)
        // The container takes the light transform at distance 500, while the ramp itself gets the
        // ground colour at 1500.
        val t = carLightsSprite.requestColorTransform()
        context.computeColorTransform(t, 500f, "light")
        carLightsSprite.applyColorTransform()

        // A light change rebuilds the markers, so it re-randomises their positions and speeds as
        // well as their colours.
        val isNight = context.light.isDark
        clearCarLights()
        createCarLights(isNight)
    }

    private fun updateTickerRate() {
        // The ticker runs only while isPlaying() is true, so the markers freeze otherwise.
        ticker.setRunning(isPlaying())
    }

    override fun onDetached() {
        ticker.stop()
        clearCarLights()
        val parent = carLightsSprite.requireParent()
        parent.removeChild(carLightsSprite)
        ticker.onTick.removeListener(tickListener)
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.reloaded)
            refreshCarLights()
        else if (delta.light)
            updateCarLightColors()
    }

    override fun onActiveChanged(active: Boolean) {
        updateTickerRate()
    }

    override fun onAttach() {
        val target = checkNotNull(displayObject)
        val parent = target.requireParent()
        carLightsSprite = DisplayObjectContainer()
        carLightsSprite.name = "carLights_" + target.name
        // Inserting at the ramp's index plus one draws the markers just above it. Copying its
        // position and scale lets the marker coordinates live in the ramp's space.
        parent.addChildAt(carLightsSprite, parent.children.indexOf(target) + 1)
        carLightsSprite.x = target.x
        carLightsSprite.y = target.y
        carLightsSprite.scaleX = target.scaleX
        carLightsSprite.scaleY = target.scaleY

        // The list must exist before refreshCarLights runs, because clearCarLights iterates it and
        // reading an uninitialised lateinit property throws.
        carLights = ArrayList()
        refreshCarLights()
        ticker.onTick.addListener(tickListener)
        updateTickerRate()
    }

    companion object {
        /**
         * Daytime colours, each passed through adjustBrightness with 0.2. A repeated entry is
         * picked more often if every slot is equally likely.
         */
        private val CAR_LIGHT_COLORS: IntArray = intArrayOf(
            1074958,
            2827915,
            2827915,
            0,
            0,
            8872611,
            11150864,
            11150864,
            11150864,
            13318412,
            9264653
        )
    }
}
