/*
 * Manages the planes shown in the night sky. When night begins or the stage attaches, it spawns an
 * initial batch at the next layout, and a 60 s timer may add more. When day comes, every plane is
 * removed. onSkyEvent tracks the day/night switch in active2 and defers spawning through pending
 * and invalidateLayout. Changes to light, weather or the whole context retint the existing planes.
 * Planes add and remove themselves through addPlane and removePlane, and doPlay pauses or resumes
 * them together with the spawn timer.
 */
package sky.planes

import report.ErrorReporter
import app.random.RandomSource
import app.random.RandomUtil
import app.time.Timer
import app.util.FloatRange
import render.gradient.SkyModelDelta
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import sky2.ClassicSky
import sky2.SkyChildComponent
import sky2.SkyComponent

/**
 * Spawns planes flying across the sky and keeps track of them.
 */
class PlaneBox(sky: SkyComponent) : SkyChildComponent(sky) {
    /**
     * Last night state seen; a change either clears planes or schedules a spawn.
     */
    private var active2 = false

    /**
     * Set when the next layoutChildren should spawn planes; cleared there.
     */
    private var pending = false

    private val timer = Timer(60000L)

    private val planes = ArrayList<Plane>()

    private val trajectory = PlaneTrajectory(this)

    private val checkListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (stage == null) {
                ErrorReporter.logException(IllegalStateException("getStage() is null"))
                return
            }
            // Factor is 1 with zero or one plane and 0.25 with two or more, lowering the spawn
            // chance per tick.
            val factor = computeSpawnFactor()
            // A NaN width means the box is not laid out yet, and PlaneTrajectory needs the width.
            if (isNight() && RandomSource.Default.nextFloat() < factor && !width.isNaN()) {
                createPlane()
            }
        }
    }

    init {
        trajectory.setAngle(FloatRange(2f, 5f))
    }

    override fun onSkyEvent(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        val active = isNight()
        if (active2 != active) {
            active2 = active
            if (!active) {
                removeAllPlanes()
            } else {
                pending = true
                // Spawning waits for layout so the box has bounds before trajectories are
                // computed.
                invalidateLayout()
            }
        }
        if (active) {
            val b = delta.contextDelta ?: return
            if (b.all || b.light || b.weather) {
                updatePlanes()
            }
        }
    }

    fun spawnNow() {
        createPlane()
    }

    fun getClassicSky(): ClassicSky = sky as ClassicSky

    fun getPlaneCount(): Int = this.planes.size

    fun addPlane(plane: Plane) {
        planes.add(plane)
    }

    /**
     * Called from Plane.dispose; a plane not in the list is reported through severe and otherwise
     * ignored.
     */
    fun removePlane(plane: Plane) {
        val index = this.planes.indexOf(plane)
        if (index == -1) {
            severe("planeRemoved(), plane not found")
            return
        }
        this.planes.removeAt(index)
    }

    override fun doDispose() {
        removeAllPlanes()
        timer.stop()
        super.doDispose()
    }

    /**
     * Pausing stops only the planes' redraw ticks; their position is clock-based, so on resume
     * they show further along.
     */
    override fun doPlay(value: Boolean) {
        val planes = planes
        var i = 0
        val n = planes.size
        while (i < n) {
            val item = planes[i]
            item.setRunning(value)
            i++
        }
        if (value) {
            val timer = this.timer
            timer.start()
            timer.onTick.add(checkListener)
        } else {
            val timer2 = this.timer
            timer2.stop()
            timer2.onTick.remove(checkListener)
        }
    }

    /**
     * On attach, resyncs the night state, clears planes and, if it is night, spawns at the next
     * layout.
     */
    override fun doStageChange(value: Boolean) {
        if (!value) return
        active2 = isNight()
        pending = active2
        removeAllPlanes()
        invalidateLayout()
    }

    override fun layoutChildren() {
        if (!pending) return
        pending = false
        if (!active2) return
        spawnRandomPlanes()
    }

    private fun computeSpawnFactor(): Float {
        val planeCount = this.planes.size
        var factor = 1f
        if (planeCount > 1) {
            factor *= 1f / 4f
        }
        return factor
    }

    /**
     * 20% of the time spawns nothing, 24% two planes and 56% one; each plane is seeked to a random
     * progress so it appears mid-flight.
     */
    private fun spawnRandomPlanes() {
        val random = RandomSource.Default
        if (random.nextFloat() < 0.2f) return
        val planeCount = if (RandomSource.Default.nextFloat() < 0.3f) 2 else 1
        for (index in 0 until planeCount) {
            val plane = createPlane()
            plane.seekProgress(RandomSource.Default.nextFloat())
        }
    }

    /**
     * Ends because each dispose removes planes[0] through removePlane.
     */
    private fun removeAllPlanes() {
        while (this.planes.size != 0) {
            this.planes[0].dispose()
        }
    }

    /**
     * The Plane constructor adds the plane to planes itself.
     */
    private fun createPlane(): Plane {
        val plane = Plane(this)
        plane.setPath(this.trajectory.computeRect())
        val trace = plane.trace
        val random = RandomSource.Default
        // Trail width is 100 to 500; setScale below recomputes bounds with it, because setPath
        // used the old width.
        trace.setSize(100f + random.nextFloat() * 400f, trace.height)
        plane.setScale(1.4f * RandomUtil.lerp(0.4f, 0.8f))
        plane.setSpeed(10f + random.nextFloat() * 15f)
        plane.setRunning(true)
        addChild(plane.container)
        return plane
    }

    private fun isNight(): Boolean {
        return !getSkyModel().isDay()
    }

    private fun updatePlanes() {
        val planes = planes
        var i = 0
        val n = planes.size
        while (i < n) {
            val item = planes[i]
            item.updateColors()
            i++
        }
    }
}
