/*
 * Tracks the men standing in one street stretch and the free walk locations there, both kept
 * sorted by x. computeSpot places new locations in the widest gap between occupied x values from
 * startX to startSpot. Men are removed automatically when disposed, through a listener added in
 * addMan. Locations enter and leave the list through Location2's leave and enter callbacks.
 */
package app.street

import app.random.RandomSource
import app.random.RandomUtil
import man.script.Man
import rs.core.event.ChangeListener
import rs.lib.mp.gl.actor.ActorEvent
import galvira.Street
import galvira.StreetLife
import kotlin.math.max
import yo.lib.mp.model.options.DebugOptions

class StreetArea(
    val welriVex: StreetLife, val street: Street, private val startX: Float, private val endX: Float,
    private val startSpot: Float, private val endSpot: Float
) {
    var walkSpeed: Float = 4.5f
    private val men = ArrayList<Man>()
    private val locations = ArrayList<Location2>()

    init {
        // Debug builds mark the stretch with a pin running from startX to startSpot, with
        // positions divided by crowdLevel.
        if (DebugOptions.isDebugMode) {
            val c = checkNotNull(welriVex.landscapeView.getTransition())
            val z = c.mapY(0f, endX)

            PinMarker("mark$startX").apply {
                setOffsetX(startX / welriVex.crowdLevel)
                setOffsetY(z / welriVex.crowdLevel)
                pinWidth = (startSpot - startX) / welriVex.crowdLevel
            }.also { welriVex.addChild(it) }
        }
    }

    fun addMan(man: Man) {
        insertManSorted(man)
        man.onDisposed.add(manListener)
    }

    private val manListener: ChangeListener<ActorEvent> = ChangeListener {
        removeMan(it.actor as Man)
    }

    /**
     * Inserts after the last man with a smaller x, so a tie goes before equal values: xs 10, 20,
     * 30 and a new 20 give index 1.
     */
    private fun insertManSorted(man: Man) {
        var i = 0
        var insertAt = 0
        for (m in men) {
            i++
            if (m.x < man.x) insertAt = i
        }
        men.add(insertAt, man)
    }

    private fun unsubscribeMan(man: Man) {
        man.onDisposed.remove(manListener)
    }

    /**
     * Merges the two sorted lists by x and keeps the widest gap between consecutive values,
     * counting from startX to the first value and from the last value to startSpot. The gap is
     * shrunk by a margin a on each side, and a random point inside it is returned. Example: startX
     * 0, startSpot 100, men at 30 and 40, no locations and a of 5 give gaps of 30, 10 and 60, so
     * the result lies from 45 to 95. A negative shrunk gap yields the left edge plus a.
     */
    private fun computeSpot(): Float {
        var prevX = startX

        var maxPrevX = startX
        var maxSpace = 0f
        // guards against an endless merge of men and locations
        var iterationsLeft = 1000

        var nextMan = men.iterator()
        var nextLocation = locations.iterator()

        var man: Man? = null
        var location: Location2? = null
        while (man != null || location != null || nextMan.hasNext() || nextLocation.hasNext()) {
            // check throws IllegalStateException on the thousandth step, since each step consumes
            // exactly one man or location.
            check(--iterationsLeft != 0)

            if (man == null && nextMan.hasNext()) man = nextMan.next()
            if (location == null && nextLocation.hasNext()) location = nextLocation.next()

            var nextX = 0f
            if (man != null) {
                if (location != null) {
                    if (man.x < location.positionX) {
                        nextX = man.x
                        man = null
                    } else {
                        nextX = location.positionX
                        location = null
                    }
                } else {
                    nextX = man.x
                    man = null
                }
            } else {
                checkNotNull(location)
                nextX = location.positionX
                location = null
            }

            val space = nextX - prevX
            if (space > maxSpace) {
                maxSpace = space
                maxPrevX = prevX
            }
            prevX = nextX
        }

        val space = startSpot - prevX
        if (space > maxSpace) {
            maxSpace = space
            maxPrevX = prevX
        }

        val c = checkNotNull(welriVex.landscapeView.getTransition())
        val a = c.computeScale(endX) * 13.65f
        maxPrevX += a
        maxSpace -= 2f * a

        maxPrevX += RandomSource.Default.nextFloat() * max(0f, maxSpace)
        return maxPrevX
    }

    /**
     * Men are unsubscribed but not disposed, and the location list is emptied too, unlike in
     * disposeMen.
     */
    fun clearMen() {
        for (man in men) {
            unsubscribeMan(man)
        }
        men.clear()
        locations.clear()
    }

    fun disposeMen() {
        for (man in men) {
            unsubscribeMan(man)
            man.dispose()
        }
        men.clear()
    }

    fun createLocation(): Location2 {
        val location = Location2(this)
        location.positionX = computeSpot()
        location.positionZ = RandomUtil.lerp(endX, endSpot)

        return location
    }

    fun createSpawnLocation(): Location2 {
        val location = Location2(this)
        location.positionX = computeSpot()
        location.positionZ = RandomUtil.lerp(endX, endSpot)

        return location
    }

    fun removeMan(man: Man) {
        unsubscribeMan(man)
        men.remove(man)
    }

    fun removeLocation(location: Location2) {
        locations.remove(location)
    }

    fun addLocation(newLocation: Location2) {
        var i = 0
        var insertAt = 0
        for (m in locations) {
            i++
            if (m.positionX < newLocation.positionX) insertAt = i
        }
        locations.add(insertAt, newLocation)
    }
}
