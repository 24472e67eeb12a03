/*
 * Runs one horse on a landscape strip: it gallops in from just past a stage edge, wanders, turns
 * at area borders that have no exit, and asks its herd host to remove it once it passes an
 * entrance. onInit must run before onAttach, tap handling or startExitTimer, because it creates
 * both timers and the sound controller. A one-shot exit timer calls walkOut, which gallops the
 * horse past an entrance so the control-point listener then calls leaveHost. Taps play a clip,
 * count presses and start idle or jump scripts; flyScript and turnScript mark a running jump or
 * turn and pause the border checks.
 */
package app.horse

import app.time.Timer
import script2.Script
import script2.ScriptQueue
import report.ErrorReporter
import app.random.RandomUtil
import app.util.AdsState
import app.util.DirectionUtil
import app.geometry.Vec2
import app.sound.FloatSupplier
import app.horse.script.HeadDownBehavior
import app.horse.script.HorseGallopScript
import app.horse.script.HorseTurnScript
import app.horse.script.IdleBehavior
import app.horse.script.JumpBehavior
import app.horse.script.WanderBehavior
import app.horse2.HorseActor
import app.track.ChildInserter
import app.track.TapListener
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.sound.SoundController

class WalkingHorsePart(
    private val myHost: WalkingHorsesPart,
    val area: HorseArea,
    role: Int,
    clipSet: Array<MovieClip>,
    name: String? = null,
    hint: String? = null
): BaseScreen(name, hint) {
    val horse = HorseActor(role, clipSet)
    init { this.name = "Millie" }
    var color = 0xffffff
    var scale = 1.0f
    /**
     * Attached to the horse in onInit and detached in onDispose; it delivers taps to tapHandler.
     */
    private val tapListener = TapListener()
    private lateinit var exitTimer: Timer
    private lateinit var resetPressCountTimer: Timer
    /**
     * Taps counted since resetPressCountTimer last fired; the timer restarts on every tap, so only
     * taps less than 5 s apart keep adding up.
     */
    private var pressCount = 0
    private var startWorldY = 0f

    /**
     * Non-null only while a jump runs; it blocks the border checks and exit-timer restarts and
     * makes further taps re-jump.
     */
    private var flyScript: JumpBehavior? = null
    /**
     * Non-null only while a turn runs, so the control-point listener does not start a second turn
     * on every point.
     */
    private var turnScript: HorseTurnScript? = null

    private val tapHandler = object : TapListener.TapHandler {
        // Consumes the event, plays a clip chosen by role, and then picks a script from the press
        // count.
        override fun onTap(e: PointerEvent) {
            e.consumed = true
            var sound: String? = null
            if (horse.role == 0) {
                val r = Random
                // The two conditions draw separate random numbers, so the rare set is chosen with
                // chance 0.8 × 0.05 = 0.04 and the common set with 0.76.
                sound = when {
                    r.nextFloat() < 0.2 -> RandomUtil.pickRequired(SoundController.Clips.sometimesClips())
                    r.nextFloat() < 0.05 -> RandomUtil.pickRequired(SoundController.Clips.rarelyClips())
                    else -> RandomUtil.pickRequired(SoundController.Clips.commonClips())
                }
            } else if (horse.role == 1) {
                sound = RandomUtil.pickRequired(SoundController.Clips.gallopClips())
            }
            this@WalkingHorsePart.sound?.playClip(sound)
            resetPressCountTimer.reset()
            resetPressCountTimer.start()
            pressCount ++
            if (pressCount <= 2 && flyScript == null) {
                if (pressCount == 1) {
                    val script = IdleBehavior(horse)
                    script.setMode(3)
                    script.setDuration(8000L)
                    script.finishListener = ::onStandIdleFinish
                    horse.runNextScript(script)
                }
                return
            }
            startFlyScript()
        }
    }

    private val exitTimerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            walkOut()
        }
    }

    private val resetPressListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            pressCount = 0
        }
    }

    private val controlPointListener = object : ChangeListener<Any?> {
        // Runs at each control point of the horse. Direction 1 moves left and direction 2 moves
        // right. A border with an entrance lets the horse leave once it is half a body, 25 ×
        // vectorScale, past the border. A closed border makes it turn when its front, one body
        // length of 50 × vectorScale, crosses the border.
        override fun onEvent(value: Any?) {
            if (flyScript != null) return
            if (turnScript != null) return
            val horseLength = 50f * horse.vectorScale
            if (horse.direction == 1) {
                if (area.leftEntrance) {
                    if (horse.screenX <= (area.leftX - 50f * horse.vectorScale / 2) * getVectorScale()) {
                        leaveHost()
                        return
                    }
                } else {
                    // Example with leftX 100 and both scales 1: the turn starts once screenX drops
                    // below 150.
                    if (horse.screenX - horseLength < area.leftX * getVectorScale()) {
                        startTurn()
                        return
                    }
                }
            } else {
                if (area.rightEntrance) {
                    if (horse.screenX >= (area.rightX + 50f * horse.vectorScale / 2) * getVectorScale()) {
                        leaveHost()
                        return
                    }
                } else {
                    if (horse.screenX + horseLength > area.rightX * getVectorScale()) {
                        startTurn()
                        return
                    }
                }
            }
        }
    }

    init {
        setRange(1000f)
        horse.name = "horse"
    }

    private fun chooseEntrance(): Int {
        // Returns 1 or 2 with equal chance; callers use it as a horse direction.
        if (Random.nextFloat() < 0.5) {
            return 1
        } else {
            return 2
        }
    }

    fun placeAtRandomEdge() {
        // A horse placed in the right half faces left (1) and one in the left half faces right
        // (2), so it always looks toward the middle of the area.
        val rightEdge = Random.nextFloat() < 0.5f
        horse.direction = if (rightEdge) 1 else 2
        horse.headDown = true
        val x: Float
        if (rightEdge) {
            // With leftX 0 and rightX 200, x falls between 100 and 200.
            x = RandomUtil.lerp(area.leftX + (area.rightX - area.leftX) / 2, area.rightX)
        }
        else {
            x = RandomUtil.lerp(area.leftX, area.leftX + (area.rightX - area.leftX) / 2)
        }
        horse.worldX = x * getVectorScale()
    }

    private fun removeFromStage() {
        if (!isOnStage()) return // already removed
        // The listener is removed before the horse leaves the container, so no border check runs
        // on a detached horse.
        horse.onControlPoint -= controlPointListener
        if (horse.isDisposed) {
            throw RuntimeException("Horse is already disposed")
        }
        getContainer().removeChild(horse)
    }

    private fun startExitTimer() {
        // Example: 12 minutes gives 720 s, and 720 000 ms is set as the delay. The timer is reset
        // so every call starts a full new timeout.
        val timeout = RandomUtil.randomInt(10, 15) * 60f // s
        exitTimer.setDelay((timeout * 1000).toLong())
        exitTimer.reset()
        exitTimer.start()
    }

    private fun startTurn() {
        // Any running turn is cancelled before the new one replaces it in turnScript.
        turnScript?.cancel()
        val script = HorseTurnScript(horse)
        script.finishListener = ::onTurnFinish
        horse.runNextScript(script)
        turnScript = script
    }

    private fun refreshState() {
        checkWalkOut()
        updateColorTransform()
    }

    private fun checkWalkOut() {
        // Walks the horse out only if it is enabled and on stage.
        if (!isEnabled()) return
        if (!isOnStage()) return
        walkOut()
    }

    private fun updateColorTransform() {
        val colorTransform = Stage.Locator.getInstance().createColorTransform()
        // The landscape fills the transform for the ground layer, tinted by this part's color, and
        // the horse then takes that transform.
        this.getLandscape().applyColorTransform(colorTransform, groundValue, "ground", this.color)
        this.horse.setColorTransform(colorTransform)
    }

    fun walkIn() {
        // Entrance is the direction of travel. With no left entrance the horse enters moving left,
        // from the right. With both entrances the result of chooseEntrance is mirrored. With only
        // a left entrance it moves right.
        val entrance = if (!area.leftEntrance)
            1 // остаётся одно возможное направление
        else if (area.rightEntrance) DirectionUtil.mirrorDirection(chooseEntrance()) // на оба конца выходит тропинка
        else 2
        if (entrance == 0) {
            severe("WalkingHorsePart.walkIn(), no entrance")
            return
        }
        val deltaX = Random.nextFloat() * 100f
        val view = AdsState
        horse.direction = entrance
        val stage = getStageHost().requireStage()
        val startX: Float
        val targetX: Float
        // The stage's left edge is mapped into container coordinates. The horse starts 25 scaled
        // units beyond that edge, but never more than 25 units beyond the area border. Example
        // with leftX 100, scale 1 and the edge at 300: startX = max(75, 275) = 275.
        if (entrance == 2) {
            val v = Vec2(0f, 0f)
            stage.localToGlobal(v, v)
            getContainer().globalToLocal(v, v)
            val x = v.components[0]
            startX = max((area.leftX - 25) * getVectorScale(), x - 25 * getVectorScale())
            targetX = startX + deltaX * getVectorScale()
        } else {
            val v = Vec2(stage.getWidth().toFloat(), 0f)
            stage.localToGlobal(v, v)
            getContainer().globalToLocal(v, v)
            val x = v.components[0]
            startX = min((area.rightX + 25) * getVectorScale(), x + 25 * getVectorScale())
            targetX = startX - deltaX * getVectorScale()
        }
        // Before throwing, the error reporter is given the inputs that feed startX.
        if (startX.isNaN()) {
            val w = ErrorReporter
            w.put("direction", entrance)
            w.put("stage.width", stage.getWidth())
            w.put("area.leftBorder", area.leftX)
            w.put("area.rightBorder", area.rightX)
            w.put("vectorScale", getVectorScale())
            throw IllegalStateException("startX is NaN")
        }
        horse.screenX = startX
        horse.headDown = false
        val script = ScriptQueue()
        val gallopScript = HorseGallopScript(horse)
        // The gallop target is divided by the horse's z scale; after the gallop ends the queue
        // runs wandering.
        gallopScript.setTargetX(targetX / horse.getZScale())
        script.add(gallopScript)
        script.add(WanderBehavior(horse))
        horse.runScript(script)
        startExitTimer()
    }

    fun walkOut() {
        // Entrance 1 leaves on the left and 2 on the right. With no entrance the method logs and
        // returns, and the horse stays.
        val entrance = if (area.leftEntrance && area.rightEntrance) chooseEntrance()
        else if (area.leftEntrance) 1
        else if (area.rightEntrance) 2
        else 0
        if (entrance == 0) {
            severe("WalkingHorsePart.walkOut(), no entrance")
            return
        }
        val script = ScriptQueue()
        val headDownScript = HeadDownBehavior(horse)
        headDownScript.mode = 4
        script.add(headDownScript)
        // The target lies 1 unit beyond the leave threshold used in controlPointListener. Example
        // with leftX 100 and vectorScale 2: target 49 against a threshold of 50, so the gallop
        // always crosses it and triggers leaveHost.
        val targetX = if (entrance == 1)
            area.leftX - 50f * horse.vectorScale / 2 - 1
        else
            area.rightX + 50f * horse.vectorScale / 2 + 1
        val gallopScript = HorseGallopScript(horse)
        gallopScript.setTargetX(targetX * getVectorScale())
        script.add(gallopScript)
        horse.runNextScript(script)
    }

    override fun onDetach() {
        exitTimer.stop()
        removeFromStage()
    }

    override fun onDispose() {
        // The timers exist only after onInit, so their listeners and the tap listener are detached
        // only when initialisation happened. The horse is disposed in every case.
        tickCount ++
        if (isInitialized) {
            tapListener.detach()
            sound?.dispose()
            exitTimer.onTick -= exitTimerListener
            resetPressCountTimer.onTick -= resetPressListener
        }
        horse.dispose()
    }

    override fun onUpdate(delta: ContextDelta) {
        // A transform or stage change needs the full refresh. A color-only change just rebuilds
        // the tint.
        if (delta.transformChanged || delta.stageChanged) {
            refreshState()
        } else if (delta.colorChanged) {
            updateColorTransform()
        }
    }

    override fun onPlayChanged(play: Boolean) {
        horse.play = play
        sound?.setPlaying(play)
        // Pausing stops the exit timer. Resuming starts a fresh random timeout rather than the
        // remaining time, and not during a jump, whose finish restarts the timer itself.
        if (!play) {
            exitTimer.stop()
        } else {
            if (isOnStage() && flyScript == null) {
                startExitTimer()
            }
        }
    }

    private var tickCount = 0
    override fun onInit() {
        val sound = SoundController(getSoundManager(), horse.role)
        sound.setPanSource(object : FloatSupplier {
            override fun run(): Float {
                // Maps screenX from 0…viewWidth to a pan of −1…1. Example: 200 on an 800-wide view
                // gives 200 / 800 × 2 − 1 = −0.5.
                return horse.screenX / getLandscape().getViewWidth() * 2 - 1
            }
        })
        this.sound = sound
        horse.scale = scale * getVectorScale()
        horse.vectorScale = getVectorScale()
        val size = horse.vectorScale * 50f
        // A square hit area of 50 × vectorScale, centred on the horse.
        horse.hitRect = Rectangle(-size / 2, -size / 2, size, size)
        // The 1000 ms delay is replaced by startExitTimer before every start.
        exitTimer = Timer(1000, 1)
        exitTimer.onTick += exitTimerListener
        resetPressCountTimer = Timer(5000, 1)
        resetPressCountTimer.onTick += resetPressListener
        tapListener.attach(horse, tapHandler)
        horse.interactive = true
    }

    override fun onAttach() {
        // The horse is placed first, so isOnStage holds for later play changes and border checks.
        placeHorse()
        horse.play = isPlay
        sound?.setPlaying(isPlay)
        sound?.start()
        startExitTimer()
    }

    fun playStand() {
        val script = WanderBehavior(horse)
        horse.runNextScript(script)
    }
    private var sound: SoundController? = null

    /**
     * Re-check color transform, place
     */
    private fun placeHorse() {
        if (isOnStage()) return // already placed
        name = "Millie"
        if (horse.role == 0 && getLandscape().model.weather.isWinter()) {
            // In winter a horse of role 0 is renamed and gets a brown tint. Every other case
            // resets the tint to white, so no earlier tint survives.
            name = "Billy"
            this@WalkingHorsePart.color = 0xbf9260
        } else {
            this@WalkingHorsePart.color = 0xffffff
        }
        createPlacer().insert(horse)
        // Subscribed only after insertion; removeFromStage unsubscribes it again.
        horse.onControlPoint += controlPointListener
        updateColorTransform()

    }
    private fun createPlacer(): ChildInserter {
        return ChildInserter(getContainer())
    }


    // The herd's calls: the horse, its scale, its start (walking in; placed at an edge and standing
    // for the debug key) and its removal.
    val actor: HorseActor
        get() = horse

    fun setHorseScale(value: Float) {
        scale = value
    }

    fun startWalking() = walkIn()

    fun setupDebug() = placeAtRandomEdge()

    fun startDebug() = playStand()

    fun destroy() = dispose()

    private fun leaveHost() {
        // The host removes this part; its detach then stops the exit timer and takes the horse off
        // stage.
        myHost.removeHorsePart(this)
    }

    /**
     * The horse counts as on stage while it has a parent container.
     */
    private fun isOnStage() = horse.parent != null

    private fun isEnabled(): Boolean {
        return false
    }

    private fun onFlyScriptFinish(script: Script) {
        // Cancelled scripts end here unfinished and change nothing. A completed jump clears the
        // jump state and the tap count, and it returns the horse to standing with a new exit
        // timeout.
        if (!script.isFinished()) return
        flyScript = null
        pressCount = 0
        playStand()
        startExitTimer()

    }

    private fun startFlyScript() {
        val prevScript = flyScript
        // While a jump runs, another tap makes that jump go again instead of queuing a new script.
        if (prevScript != null) {
            prevScript.jump()
            return
        }
        val script = JumpBehavior(horse)
        script.setHeadMode(3)
        startWorldY = horse.worldY
        // The current height becomes the ground the jump lands back on.
        script.setGroundY(horse.worldY)
        script.finishListener = ::onFlyScriptFinish
        horse.runNextScript(script)
        // The horse cannot walk out mid-jump; onFlyScriptFinish restarts the timer.
        exitTimer.stop()
        flyScript = script
    }


    private fun onStandIdleFinish(script: Script) {
        // After the 8 s idle from a first tap completes, the horse goes back to wandering.
        if (!script.isFinished()) return
        playStand()
    }

    private fun onTurnFinish(script: Script) {
        if (!script.isFinished()) return
        // Clearing turnScript lets the control-point listener detect borders again.
        turnScript = null

        playStand()
    }

    companion object {

    }
}
