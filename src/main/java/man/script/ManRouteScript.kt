/*
 * Moves a man along a list of street locations, consuming route from its head. onStart calls
 * onLeave on every location and then plans the first segment. startNextPathSegment chooses a
 * sub-script from the current and next location and attaches one listener to its onFinish. Each
 * listener detaches itself and ignores cancelled runs. It then pops the head and calls onEnter,
 * and either enters that location and plans the next segment or, once route is empty, hands the
 * last location to runSegmentScript. route is shared by all listeners, so each one relies on the
 * head still being its segment's target.
 */
package man.script

import app.creature.ZWalkScript
import app.util.AdsState
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.severe
import script2.Script
import galvira.Avenue
import galvira.GateLocation
import galvira.Street
import galvira.StreetLocation
import app.street2.StreetWalkScript

class ManRouteScript(man: Man, val route: ArrayList<StreetLocation>) : ManScript(man) {
    /**
     * Copies the list into a new ArrayList, so the removals this script makes leave the caller's
     * list untouched.
     */
    constructor(man: Man, route: MutableList<StreetLocation>) : this(man, ArrayList(route))

    /** What runs when the route ends (cancelled or not): the script's completion callback. */
    var segmentCallback: ((Script) -> Unit)? by ::completionCallback

    /**
     * When true, onStart plans from the man's current location without first popping and entering
     * route's head.
     */
    var autoAdvance = false
    /**
     * Set in onStart from the last location's anchor. onEnd calls man.exited only when this holds
     * and the script was not cancelled.
     */
    private var exitOnFinish = true

    init {

        if (route.size == 0) {
            severe("ManRouteScript(), route is empty")
        }
    }

    private val alignListener = RouteAlignListener(man, this)

    private val segmentDoneListener = SegmentDoneListener(man, this)

    /**
     * Follows a StreetWalkScript. If the man's z still differs from a known z of the next point,
     * it first runs a snapping z walk whose end is handled by routeFinishListener, so the point is
     * popped only after that walk ends.
     */
    private class RouteAlignListener(private val man: Man, private val script: ManRouteScript) : ChangeListener<Script> {

        override fun onEvent(value: Script) {
            value.onFinish.removeListener(this)
            if (value.isCanceled) return
            if (man.isDisposed) return
            val path = script.route
            val nextPoint = path[0]
            if (man.worldZ != nextPoint.positionZ && !nextPoint.positionZ.isNaN()) {
                val walk = WalkBehavior(man)
                walk.snapZ = true
                walk.setTargetZ(if (nextPoint.positionZ.isNaN()) checkNotNull(man.currentLocation).positionZ else nextPoint.positionZ)
                walk.onFinish.addListener(script.routeFinishListener)
                script.runSubScript(walk)
                return
            }
            val loc = path.removeAt(0)
            loc.onEnter()
            if (path.size == 0) {
                script.runSegmentScript(loc)
                return
            }
            man.enterLocation(loc)
            script.startNextPathSegment()
        }

    }

    /**
     * Does the same pop-and-continue step as the other listeners, but without a disposed check; it
     * follows plain z walks.
     */
    private class RouteFinishListener(private val script: ManRouteScript, private val man: Man) : ChangeListener<Script> {

        override fun onEvent(value: Script) {
            value.onFinish.removeListener(this)
            if (value.isCanceled) return
            val path = script.route
            val loc = path.removeAt(0)
            loc.onEnter()
            if (path.size == 0) {
                script.runSegmentScript(loc)
                return
            }
            man.enterLocation(loc)
            script.startNextPathSegment()
        }

    }

    /**
     * Follows the avenue walk started in startNextPathSegment.
     */
    private class SegmentDoneListener(private val man: Man, private val script: ManRouteScript) : ChangeListener<Script> {
        override fun onEvent(value: Script) {
            value.onFinish.removeListener(this)
            if (value.isCanceled) return
            if (man.isDisposed) return
            val point = script.route.removeAt(0)
            point.onEnter()
            if (script.route.size == 0) {
                script.runSegmentScript(point)
                return
            }
            man.enterLocation(point)
            script.startNextPathSegment()
        }
    }

    private val routeFinishListener = RouteFinishListener(this, man)

    /**
     * Follows the ZWalkScript of the fallback branch.
     */
    private val stepListener = object : ChangeListener<Script> {

        override fun onEvent(value: Script) {
            value.onFinish.removeListener(this)
            if (value.isCanceled) return
            val point = route.removeAt(0)
            point.onEnter()
            if (route.size == 0) {
                runSegmentScript(point)
                return
            }
            man.enterLocation(point)
            startNextPathSegment()
        }
    }

    private val doorwayListener = object : ChangeListener<Script> {

        override fun onEvent(value: Script) {
            value.onFinish.removeListener(this)
            if (value.isCanceled) return
            onDoorwayScriptFinish()
        }

    }

    /**
     * Unlike the other steps, this one enters the popped point before the empty check. An empty
     * route ends the script with finish instead of running a dialog.
     */
    private fun onDoorwayScriptFinish() {
        val point = route.removeAt(0)
        point.onEnter()
        man.enterLocation(point)
        if (route.size == 0) {
            severe("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            this.finish()
            return
        }
        startNextPathSegment()
    }

    /**
     * Ends the route at its last location by running that location's dialog on the man; when the
     * location has no dialog, this script finishes.
     */
    private fun runSegmentScript(location: StreetLocation) {
        man.enterLocation(location)
        val script = location.createDialog(man)
        if (script != null) {
            man.runScript(script)
        } else {
            finish()
        }
    }

    private fun startNextPathSegment() {
        if (route.size == 0) {
            severe("startNextPathSegment(), path is empty")
            return
        }
        // A detached street life is fatal only while AdsState.bannerShown is set; otherwise it is
        // logged and planning goes on.
        if (!man.welriVex.attached) {
            val msg = "StreetLife is not attached, man=" + man + ", man.parent=" + man.parent
            if (AdsState.bannerShown) {
                throw IllegalStateException(msg)
            }
            severe(msg)
        }
        val nextLocation = route[0]
        val location = man.currentLocation
        // Branch order matters: leaving a gate takes priority over entering one, and road-based
        // walks come last.
        when {
            location is GateLocation -> {
                // Uses the gate's own label script toward the next z, or a snapping WalkBehavior
                // when the gate gives none.
                var script = location.createLabel(man, nextLocation.positionZ)
                if (script == null) {
                    script = WalkBehavior(man)
                    script.setTargetZ(nextLocation.positionZ)
                    script.snapZ = true
                }
                script.onFinish.addListener(doorwayListener)
                runSubScript(script)
            }
            nextLocation is GateLocation -> {
                // At a terminal gate, every remaining location is entered at once. route is then
                // replaced by one random entrance of the gate's street, chosen with direction 1
                // when the man faces 1 and 2 otherwise. The recursive call plans a walk to that
                // entrance.
                if (nextLocation.isTerminal()) {
                    for (loc in route) {
                        loc.onEnter()
                    }
                    route.clear()
                    val road = nextLocation.road as Street
                    val dir: Int = if (man.direction != 1) 2 else 1
                    val l = man.welriVex.menController.randomiseStreetEntrance(road, dir)
                    route.add(l)
                    startNextPathSegment()
                    return
                } else {
                    // A non-terminal gate runs its dialog directly on the man. No listener is
                    // attached, so route does not advance from here.
                    val lab = nextLocation.createDialog(man)
                        ?: throw IllegalStateException("Required value was null.")
                    man.runScript(lab)
                }
            }
            else -> {
                // On a street the walk needs an x: the next location's own, or, for an avenue
                // point without one, the avenue's x at the man's current z. If x is still NaN, the
                // code falls through to the later branches.
                if (location != null) {
                    val road = location.road
                    if (road is Street) {
                        var x = nextLocation.positionX
                        if (nextLocation.road is Avenue) {
                            if (x.isNaN()) {
                                x = (nextLocation.road as Avenue).xAt(man.worldZ, nextLocation.direction)
                            }
                        }
                        if (!x.isNaN()) {
                            val script = StreetWalkScript(man, road)
                            // Anchors 1 and 2 are the same ones that set exitOnFinish.
                            script.notifyExit = nextLocation.anchor == 1 || nextLocation.anchor == 2
                            script.setExitSide(nextLocation.anchor)
                            script.setTargetPosition(x)
                            script.loopFlag = true
                            script.onFinish.addListener(alignListener)
                            runSubScript(script)
                            return
                        }
                    }
                }
                if (location != null) {
                    val road = location.road
                    // On an avenue the target z is the next location's, or a street's centre z
                    // when it has none. Direction becomes 3 when moving to a larger z, else 4, and
                    // x follows the avenue at that z; for example, worldZ 10 and target 25 give
                    // direction 3.
                    if (road is Avenue) {
                        var z = nextLocation.positionZ
                        if (nextLocation.road is Street) {
                            if (z.isNaN()) {
                                z = (nextLocation.road as Street).centerZ()
                            }
                        }
                        man.direction = if (z > man.worldZ) 3 else 4
                        val script = WalkBehavior(man)
                        script.setTargetZ(z)
                        script.setTargetX(road.xAt(z, man.direction))
                        script.snapZ = true
                        script.onFinish.addListener(segmentDoneListener)
                        runSubScript(script)
                        return
                    }
                }
                // This is the fallback when no road-specific walk was started. A matching or
                // unknown z leads to an x walk via ZWalkScript, and a differing z leads to a z
                // walk via WalkBehavior.
                if (man.worldZ == nextLocation.positionZ || nextLocation.positionZ.isNaN()) {
                    if (man.worldX != nextLocation.positionX) {
                        if (!nextLocation.positionX.isNaN()) {
                            if (man.worldZ == nextLocation.positionZ || nextLocation.positionZ.isNaN()) {
                                val script = ZWalkScript(man)
                                script.loopFlag = true
                                if (location == null) throw IllegalStateException("Required value was null.")
                                script.setTargetPosition(if (nextLocation.positionX.isNaN()) location.positionX else nextLocation.positionX)
                                script.onFinish.addListener(stepListener)
                                runSubScript(script)
                            } else {
                                severe("both z and x do not match")
                            }
                        }
                    }
                } else {
                    if (man.worldX != nextLocation.positionX || nextLocation.positionX.isNaN()) {
                        val script = WalkBehavior(man)
                        script.snapZ = true
                        if (location == null) throw IllegalStateException("Required value was null.")
                        script.setTargetZ(if (nextLocation.positionZ.isNaN()) location.positionZ else nextLocation.positionZ)
                        script.onFinish.addListener(routeFinishListener)
                        runSubScript(script)
                    } else severe("both z and x do not match")
                }
            }
        }
    }

    override fun onEnd() {
        // Stops the body's animation unless the man is already disposed.
        if(!man.isDisposed) man.bodyInstance.stop()
        if (!isCanceled && exitOnFinish) {
            man.exited()
        }
    }

    override fun onStart() {
        // When the context has feature 2, half of the routes also add a HeartEffect to the man.
        if(man.landscapeView.context.hasFeature(2) && RandomSource.Default.nextFloat() < 0.5) {
            val hearts = HeartEffect(man)
            man.addScript(hearts)
            hearts.activate()
        }
        // Every location is marked as left up front; each one gets onEnter later, when it is
        // popped.
        for (loc in route) {
            loc.onLeave()
        }
        val lastLocation = route[route.size - 1]
        exitOnFinish = lastLocation.anchor == 2 || lastLocation.anchor == 1
        if (autoAdvance) {
            startNextPathSegment()
            return
        } else {
            // Without autoAdvance, the first location is the starting point: it is popped and
            // entered, and if it was the only one, its dialog runs straight away.
            val firstLocation = route.removeAt(0)
            firstLocation.onEnter()
            if (route.size == 0) {
                runSegmentScript(firstLocation)
                return
            }
            // This is a reference comparison: enterLocation is skipped when the man already stands
            // at this very location.
            if (man.currentLocation !== firstLocation) {
                man.enterLocation(firstLocation)
            }
            startNextPathSegment()
        }
    }

}
