/*
 * Finds a walking route between two street locations on a grid of Streets (positioned along X) and
 * Avenues (positioned along Z). findRoute first turns a SpawnBehavior endpoint into a plain point
 * on its Street, then buildRoute expands RouteState chains layer by layer through expand. Each
 * chain collects distance as cost, and chains that reach the target road become candidates. One
 * candidate is picked at random and walked back through previous links into the shared route list,
 * with turn directions set along the way. The lateinit route and target fields must be set by
 * findRoute before buildRoute or expand run.
 */
package man.script

import app.random.RandomSource
import app.car.CarStreet
import rs.core.severe
import galvira.Avenue
import galvira.Connection
import galvira.RouteState
import galvira.SpawnBehavior
import galvira.Street
import galvira.StreetBase
import galvira.StreetLife
import galvira.StreetLocation
import kotlin.math.abs

class StreetRouter(private val map: StreetLife) {

    companion object RouteUtil {
        // Whether the street already appears in the chain of previous states
        private fun containsStreet(z: RouteState?, s: StreetBase): Boolean {
            var y = z
            var times = 100
            while (y != null) {
                if (y.street === s) return true
                y = y.previous
                times--
                if (times == 0) {
                    severe("too many cycles")
                    return false
                }
            }
            return false
        }
    }

    /**
     * The list being filled; it is the same object findRoute returns to its caller.
     */
    private lateinit var route: ArrayList<StreetLocation>
    private lateinit var target: StreetLocation
    /**
     * Lowest cost of any candidate so far; states costing more than this plus 15 are dropped.
     */
    private var bestCost = Float.Companion.MAX_VALUE
    private val candidates = ArrayList<RouteState>()
    /**
     * First-in first-out frontier of states still to expand.
     */
    private val queue = ArrayList<RouteState>()

    fun findRoute(
        start: StreetLocation,
        finish: StreetLocation,
        result: ArrayList<StreetLocation>? = null,
    ): ArrayList<StreetLocation> {
        val x = result ?: ArrayList()
        route = x
        x.clear()
        val y_: StreetLocation
        // A spawn start is replaced by a point at its X and its Street's centre Z; the original
        // object is put back at the front of the route once the route is built.
        if (start is SpawnBehavior) {
            y_ = StreetLocation()
            y_.road = start.road as Street
            y_.positionX = start.positionX
            y_.positionZ = (start.road as Street).centerZ()
        } else {
            y_ = start
        }
        val y_1: StreetLocation
        // Only X is copied for a spawn finish; the original finish is appended after the route is
        // built.
        if (finish is SpawnBehavior) {
            y_1 = StreetLocation()
            y_1.road = finish.road as Street
            y_1.positionX = finish.positionX
        } else {
            y_1 = finish
        }
        buildRoute(y_, y_1)
        if (start !== y_) x.add(0, start)
        if (finish !== y_1) x.add(finish)
        return x
    }

    /** Puts the route from [start] to [end] into [result]. */
    fun buildRoute(start: StreetLocation, end: StreetLocation, result: MutableList<StreetLocation>) {
        result.addAll(findRoute(start, end))
    }

    private fun buildRoute(start: StreetLocation, end: StreetLocation) {
        // On one road the route is just the two points. Direction 2 means X increases and 1 means
        // it does not; 3 means Z does not decrease and 4 means it does. For example, start X 5 and
        // end X 9 give 2.
        if (start.road === end.road) {
            route.add(start)
            val b = start.road
            if (b is Street) start.direction = if (end.positionX > start.positionX)
                2
            else
                1
            if (b is Avenue) start.direction = if (end.positionZ < start.positionZ)
                4
            else
                3
            route.add(end)
            return
        }
        target = end
        candidates.clear()
        bestCost = Float.Companion.MAX_VALUE
        queue.clear()
        // The root state has no previous state; its position is X on a Street or Z on an Avenue. A
        // road that is neither is not expanded, so the route stays empty.
        val z = RouteState(null)
        z.street = start.road
        val b = start.road
        if (b is Street) {
            z.position = start.positionX
            expand(z)
        } else if (b is Avenue) {
            z.position = start.positionZ
            expand(z)
        }
        var times = 100
        var times2 = 100
        while (true) {
            if (queue.size == 0) break
            // Only the states queued before this pass are expanded, so each pass is one step
            // deeper; there are at most 100 passes.
            val length = queue.size
            for (i in 0 until length) {
                expand(queue.removeAt(0))
            }
            times2--
            if (times2 == 0) {
                severe("ManStreetRouter.buildStreetRoute(), too many loops")
                break
            }
        }
        if (candidates.size == 0) {
            return
        }
        // Any kept candidate may be chosen, not only the cheapest.
        val choice = (RandomSource.nextFloat() * candidates.size).toInt()
        var z1: RouteState? = candidates[choice]
        var z3: RouteState? = null
        var y1: StreetLocation? = null
        // Goes from the candidate back to the root, putting each node at the front. z3 is the road
        // that comes after z1 in walking order, so each node's direction points toward the next
        // road. For example, entering an Avenue at 10 with the next Street at 30 gives 3.
        while (z1 != null) {
            val y3 = createNode(z1)
            if (z3 != null) {
                if (z3.street is Street && z1.street is Avenue) {
                    val c = z1.position
                    y3.direction = if (c < (z3.street as Street).position) 3 else 4
                } else if (z3.street is Avenue && z1.street is Street) {
                    val c = z1.position
                    y3.direction = if (c < (z3.street as Avenue).position) 2 else 1
                    val h = (z1.street as Street).position
                    // When the next Avenue is the end road, that Avenue's node faces toward end Z.
                    if (z3.street === end.road) {
                        checkNotNull(y1).direction = if (end.positionZ > h) 3 else 4
                    }
                }
            }
            route.add(0, y3)
            val z4 = z1.previous
            times--
            if (times == 0) {
                severe("too many cycles")
                break
            }
            z3 = z1
            z1 = z4
            y1 = y3
        }
        // The root's node is swapped for the caller's start, which keeps the direction worked out
        // for the root.
        val o = route.removeAt(0)
        start.direction = o.direction
        route.add(0, start)
        route.add(end)
    }

    private fun createNode(z: RouteState): StreetLocation {
        val y_ = StreetLocation()
        y_.road = z.street
        return y_
    }

    private fun expand(z: RouteState) {
        if (z.street is Street) {
            val s1 = z.street as Street
            if (target.road != null) {
                if (target.road === s1) {
                    // On the target road, the distance left to the target is added. With bestCost
                    // 40, a cost of 52 is kept and 56 is dropped.
                    val a1 = z.cost
                    val c2 = z.position
                    z.cost = a1 + abs(c2 - target.resolvePosition())
                    if (z.cost > bestCost + 15f) return
                    candidates.add(z)
                    if (z.cost < bestCost) bestCost = z.cost
                    return
                }
            }
            val c1 = z.position
            val size = s1.connections.size
            for (i in 0 until size) {
                val n: Connection = s1.connections[i]
                val b: Avenue = map.avenues[n.avenueIndex]
                // Roads already on this chain are skipped, so a chain never visits a road twice.
                if (containsStreet(z.previous, b) == false) {
                    val h = b.distanceAt(s1.position)
                    val z1 = RouteState(z)
                    z1.street = b
                    z1.cost = z.cost + abs(h - c1)
                    z1.position = s1.position
                    // A too-costly child ends the loop, so the remaining connections of this state
                    // are not queued.
                    if (z1.cost > bestCost + 15f) return
                    queue.add(z1)
                }
            }
        } else if (z.street is Avenue) {
            val s1 = z.street as Avenue
            if (target.road != null) {
                if (target.road === s1) {
                    val c2 = z.position
                    z.cost = z.cost + abs(c2 - target.resolvePosition())
                    if (z.cost > bestCost + 15f) return
                    if (z.cost < bestCost) bestCost = z.cost
                    candidates.add(z)
                    return
                }
            }
            val c1 = z.position
            val size = s1.connections.size
            for (i in 0 until size) {
                val n: Connection = s1.connections[i]
                val s3: Street = map.streets[n.streetIndex]
                // Streets of type CarStreet are never entered from an Avenue.
                if (s3 is CarStreet) continue
                if (containsStreet(z.previous, s3) == false) {
                    val h = s3.position
                    val z1 = RouteState(z)
                    z1.street = s3
                    z1.cost = z.cost + abs(h - c1)
                    z1.position = s1.position
                    if (z1.cost > bestCost + 15f) return
                    queue.add(z1)
                }
            }
        }
    }

}
