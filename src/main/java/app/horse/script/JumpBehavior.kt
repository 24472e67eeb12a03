/*
 * Moves the horse vertically with a simple gravity step while running walk and stop sub-scripts
 * around it. After optional move and head sub-scripts, startFall attaches the fall timer and a
 * control-point listener, then starts a walk. Each tick turns velocity into a change of worldY,
 * and when the horse descends during the walk a landing is queued. Queued landing and restart
 * requests are acted on only at the horse's control points, swapping between the walk queue and a
 * stop-then-idle queue. The behavior finishes once worldY passes groundY.
 */
package app.horse.script

import app.horse2.HorseActor
import script2.Script
import script2.ScriptQueue
import app.time.Timer
import app.util.Clock
import rs.core.event.ChangeListener

class JumpBehavior(horse: HorseActor) : HorseBehavior(horse) {
    companion object

    /**
     * Vertical velocity: negative values decrease worldY, and jump() resets it to -5.
     */
    private var v = -2f
    private var groundY = 0f
    private var fallTimer = Timer(33)
    private var landingPending = false
    private var stopPending = false
    private var fallStarted = false
    /**
     * True while the walk queue from playLanding is the current sub-script, and false once
     * playStopScript has replaced it.
     */
    private var scriptRunning = false
    private var headMode = 0
    private var lastTime = 0L

    private val fallTickListener = object : ChangeListener<Any?> {
        fun onTick(t: Timer) {
            val now = Clock.now()
            // Elapsed clock time is used rather than the nominal tick period, so a late tick moves
            // the horse proportionally further.
            val dt = (now - lastTime) / 1000f
            lastTime = now
            v += 9.8f * dt * 0.1f
            // Example: with v = -2 and dt = 0.033, v becomes about -1.968 and dy about -1.30, so
            // worldY decreases. From -2, v reaches zero after roughly 2.04 s of accumulated ticks.
            val dy = v * dt * 20f
            val h = horse
            h.worldY += dy


            if (dy > 0f && scriptRunning) {
                landingPending = true
            }
            if (horse.worldY > groundY) {
                horse.worldY = groundY
                finish()
            }
        }

        override fun onEvent(e: Any?) {
            onTick(e as Timer)
        }
    }

    private val controlPointListener = object : ChangeListener<Any?> {
        override fun onEvent(p0: Any?) {
            processPending()
        }
    }

    private fun onSubScriptFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        startFall()
    }

    private fun startFall() {
        fallTimer.onTick.add(fallTickListener)
        startTicker()
        lastTime = Clock.now()
        horse.onControlPoint.add(controlPointListener)
        fallStarted = true
        playLanding()
    }

    private fun playLanding() {
        if (scriptRunning) return
        val subScript = ScriptQueue()
        subScript.add(HorseStartWalkScript(horse))
        val walkScript = HorseStepScript(horse)
        walkScript.duration = 100
        walkScript.stepsLeft = -1
        subScript.add(walkScript)
        scriptRunning = true
        runSubScript(subScript)
    }

    private fun playStopScript() {
        if (!scriptRunning) return
        val subScript = ScriptQueue()
        val h = horse
        val headScript = h.createStopWalk()
        headScript.finishListener = { onStopTrackFinish(it) }
        subScript.add(headScript)
        subScript.add(IdleBehavior(horse))
        scriptRunning = false
        runSubScript(subScript)
    }

    private fun onStopTrackFinish(mySubScript: Script) {
        if (!mySubScript.isFinished()) return
        val h = horse
        h.walkDirection = 0
    }

    private fun startTicker() {
        fallTimer.setRunning(isActive)
    }

    private fun processPending() {
        if (landingPending) {
            landingPending = false
            playStopScript()
        }
        if (stopPending) {
            stopPending = false
            playLanding()
        }
    }

    override fun onStop() {
        horse.onControlPoint.remove(controlPointListener)
        fallTimer.onTick.remove(fallTickListener)
        fallTimer.stop()
    }

    override fun onSetActive(value: Boolean) {
        // Resetting lastTime on reactivation keeps the paused interval out of the next tick's dt.
        if (value) lastTime = Clock.now()
        startTicker()
    }


    override fun onStart() {
        val subScript = ScriptQueue()
        val h = horse
        if (h.walkDirection != 0) {
            subScript.add(HorseMoveScript(horse))
        }
        if (headMode != 0 && h.isHeadDown != (headMode == 4)) {
            val headScript = HeadDownBehavior(horse)
            headScript.mode = headMode
            subScript.add(headScript)
        }
        if (subScript.size() != 0) {
            runSubScript(subScript) { onSubScriptFinish(it) }
        } else {
            startFall()
        }
    }

    fun setGroundY(y: Float) {
        groundY = y
    }

    fun setHeadMode(head: Int) {
        headMode = head
    }

    fun jump() {
        // Before startFall has run there is nothing to boost, so the call is ignored.
        if (!fallStarted) return
        v = -5f
        if (!scriptRunning) {
            stopPending = true
            // When the horse is idle, the pending restart is handled here immediately instead of
            // waiting for a control point.
            if (horse.isIdle) processPending()
        }
    }
}
