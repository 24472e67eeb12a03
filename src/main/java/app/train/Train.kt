/*
 * Drives a train actor across the landscape, with its wagons laid end to end in one container.
 * tick either moves the train while state is 0 or counts down the station and restart timers.
 * updateSpeed eases vx toward targetVx and brakes to land on a stopPosition; reaching zero speed
 * sets state 1 or 3. depart and the wait timer then call start again. Taps switch between starting
 * and braking, and setStopped reports door changes through stateEvent; the door, station and wait
 * timers use -1 for off.
 */
package app.train

import app.landscape4.LandscapeView
import app.street.actor.MovingActor
import app.util.Clock
import app.util.GuideGate
import kotlin.math.abs
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent

open class Train(landscapeView: LandscapeView, val type: String) : MovingActor(landscapeView, DisplayObjectContainer()) {
    private var braking = false
    private var lastKnockTime = 0L
    var stopped = false
        private set
    private var locomotive: LocomotiveBase? = null
    private var trainLength = 0f
    val stateEvent = EventDispatcher<Boolean>()
    private var stopPosition: Float = Float.NaN
    private var waitTimer: Long = -1
    private var stationTimer: Long = -1
    private var doorOpenTimer: Long = -1
    private var restInterval: Long = 60 * 1000

    private var stopDuration = 3000L
    private var startDelay = 2000L
    private var doorDuration = 4000L

    private val vans = mutableListOf<Wagon>()

    init {
        ax = landscapeVectorScale * .0001f
        depthOffset = ax
        isInteractive = true
        isFlipX = true
        halfWidth = 1500 * landscapeVectorScale
    }

    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            // Going back to state 0 drops a pending restart and the tap-brake flag, so an earlier
            // stop cannot restart or rest the train later.
            if (value == 0) {
                waitTimer = -1
                braking = false
            }
        }

    fun attachLocomotive(locomotive: LocomotiveBase) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    fun addVan(newVan: Wagon) {
        // Each wagon starts where the earlier ones end: with widths 100 and 80 already added, the
        // next goes at x = 180 and trainLength becomes 180 plus its width.
        var x = 0f
        for (van in vans) {
            x += van.width
        }
        newVan.x = x
        newVan.updateMirror()
        getContainer().addChild(newVan)
        vans += newVan
        trainLength = x + newVan.width
    }

    /** The train's length: the wagons' widths laid end to end. */
    fun getLength(): Float = trainLength

    /** The share of seats taken (0 to 1); nothing shown sets it, so it stays 0 (README). */
    var load = 0f

    fun getLocomotive(): LocomotiveBase? {
        return locomotive
    }

    val isStopping: Boolean
        get() = state == 3 || state == 1

    private fun depart() {
        stationTimer = -1
        openDoors(4000L)
        waitTimer = startDelay
        // Doors stay open for 4000 while the wait timer, set to startDelay, runs down in tick
        // until it calls start.
        state = 4
    }

    private fun setStopped(value: Boolean) {
        if (stopped != value) {
            stopped = value
            stateEvent.dispatch(value)
        }
        // A repeated true does not dispatch again but still restarts the door timer from
        // doorDuration, lengthening the stop.
        if (value) {
            doorOpenTimer = doorDuration
        }
    }

    private fun playWheelKnock() {
        val sound = landscapeView.context.soundPool ?: throw IllegalStateException("Required value was null.")
        // The ends on screen depend on which way the train faces. The pan leaves 0 only when the
        // whole train is on one half: with w = 1000 and left = 750, pan is 0.5.
        val left = if (direction == 1) x else x - trainLength
        val right = if (direction == 2) x else x + trainLength
        val screenWidth = landscapeView.width2
        val w = screenWidth.toFloat()
        var pan = 0f
        if (left > w/2) pan = minOf(1f, (left/w) * 2 - 1)
        else if (right < screenWidth/2) pan = maxOf(-1f, (right/w) * 2 -1)

        val len = 0.05f * landscapeView.scale
        val scale = 0.5f * GuideGate.map(vx, 0f, len, 0f, 1f)

        val volumeR = GuideGate.map(right, -halfWidth/2, 0f, 0f, scale)
        val volumeL = GuideGate.map(left, w, w + halfWidth/2, volumeR, 0f)
        sound.playSound("train/wheel_knock.mp3", volumeL, pan)
    }

    private fun updateWheelSound() {
        val now = Clock.now()
        // The first call only starts the clock. After that a knock plays at most once every 2000
        // and only while vx > 0, and the clock advances even when none plays.
        if (lastKnockTime == 0L) lastKnockTime = now
        if (now > lastKnockTime + 2000) {
            if (vx > 0) playWheelKnock()
            lastKnockTime = now
        }
    }


    override fun doMotion(e: PointerEvent) {
        super.doMotion(e)
        for (van in vans) {
            if (van.globalHitTest(e.x, e.y)) {
                van.motion(e)
            }
        }
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        braking = false
        if (targetVx == 0f) {
            start()
            openDoors(4000)
        } else {
            // The braking rate is v²/(2d) for a stop within 50·landscapeVectorScale, never below
            // the base rate: with scale 1 and vx 0.2, 0.04/100 = 0.0004 is used.
            ax = maxOf(landscapeVectorScale*.0001f, vx*vx/(50*landscapeVectorScale)/2)
            targetVx = 0f
            braking = true
            // Doors open briefly on braking only when |vx| is above 0.12 × landscapeVectorScale.
            if(abs(vx / landscapeVectorScale) > 0.12) {
                openDoors(500)
            }
        }
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            for (van in vans) {
                van.refreshMirror()
            }
        }

    override fun start() {
        super.start()
        ax = depthOffset
        targetVx = depth
    }

    override fun updateDepthColorTransform() {
    }

    fun openDoors(duration: Long) {
        doorDuration = duration
        setStopped(true)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // The state-0 branch returns before the door countdown, so doorOpenTimer only counts down
        // while the state is something else.
        if (state == 0) {
            updateSpeed(dt)
            if (vx == 0f) return
            moveByVelocity(dt)
            // The train has exited once it is wholly past the edge it heads for: with direction 1,
            // x + trainLength must be below minX.
            if (direction == 1 && x + trainLength < minX || direction == 2 && x - trainLength > maxX) {
                exited()
            }
            updateWheelSound()
            return
        }
        else {
            if (stationTimer != -1L) {
                stationTimer -= dt
                if (stationTimer < 0) {
                    stationTimer = -1L
                    depart()
                }
            }
            else if (waitTimer != -1L) {
                waitTimer -= dt
                if (waitTimer < 0) {
                    waitTimer = -1
                    start()
                }
            }
        }
        if (doorOpenTimer != -1L) {
            doorOpenTimer -= dt
            if (doorOpenTimer < 0) {
                doorOpenTimer = -1
                setStopped(false)
            }
        }
    }

    private fun updateSpeed(dt: Long) {
        var acceleration = ax
        if (!stopPosition.isNaN()) {
            // Positive while stopPosition still lies ahead in the direction of travel.
            val stoppingDistance = (stopPosition - x) * directionSign
            if (stoppingDistance > 0) {
                // brake so that the train halts at stopPosition
                if (stoppingDistance < vx * vx / acceleration / 2) {
                    acceleration = vx * vx / stoppingDistance / 2
                    targetVx = 10f * landscapeVectorScale / 1000
                    if (!stopped) openDoors(500)
                }
            }
            else {
                x = stopPosition
                vx = 0f
                targetVx = 0f
                stopPosition = Float.NaN
                state = 3
                stationTimer = stopDuration
            }
        }

        if (!targetVx.isNaN()) {
            if (vx == targetVx) return
            if (!(vx < targetVx)) acceleration = -acceleration
            val v1 = vx + dt * (acceleration)

            // A step is taken only if vx stays on the same side of targetVx; otherwise vx lands on
            // it. With vx 0.001, target 0, rate -0.0001 and dt 16, the step would cross 0, so vx
            // becomes 0.
            if (acceleration > 0 == targetVx - v1 > 0) vx += dt * (acceleration)
            else {
                vx = targetVx
                // A stop at zero speed sets state 1; after a tap-brake the rest timer is armed so
                // that tick restarts the train.
                if (targetVx == 0f) {
                    state = 1
                    if (braking) {
                        braking = false
                        waitTimer = restInterval
                    }
                }
            }
        }
    }

    private fun moveByVelocity(dt: Long) {
        x += dt * vx * directionSign
    }

    fun setStopPosition(value: Float) {
        stopPosition = value
    }

    fun setStopDuration(value: Long) {
        stopDuration = value
    }

    fun setStartDelay(value: Long) {
        startDelay = value
    }

    // the train's steam and its runs (SteamLocomotiveTrain, the station's trains part)
    /** Steam is let off while the train stands with its doors open ([stopped]); [getOnSteamChange] tells when that changes. */
    fun isSteamOn(): Boolean = stopped

    fun getOnSteamChange(): EventDispatcher<Boolean> = stateEvent

    /** The art the train's wagons and puffs come from; none (the art is not in the project): placeholders. */
    var spriteTree: rs.lib.mp.pixi.SpriteTree? = null

    /**
     * Starts a run across the screen going [direction] (2: rightwards, 1: leftwards), from just off
     * the side it comes from; each wagon takes its turn ([Wagon.maybeTurnAround]).
     */
    fun beginRun(direction: Int) {
        this.direction = direction
        x = if (direction == 2) minX else maxX
        for (van in vans) van.maybeTurnAround()
        start()
    }
}
