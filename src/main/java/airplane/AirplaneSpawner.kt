/*
 * Spawns airplane actors into the landscape on a random timer and tracks them so they can be
 * disposed when the screen detaches. A DelayScript waits a random time drawn from interval; its
 * finish listener spawns one plane and restarts the wait, so spawning repeats while attached. Each
 * spawn draws a height, a distance, an optional tilt and a side, and registers a disposal listener
 * that drops the actor from airplanes. onInit() must run before onAttach() or the delay listener,
 * since delayScript is lateinit.
 */
package airplane

import app.util.FloatRange
import app.random.RandomUtil
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import app.landscape4.BaseScreen
import script2.DelayScript
import script2.Script
import app.dpi.LandscapeStage
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class AirplaneSpawner : BaseScreen() {
    companion object {
        /**
         * Bounds of the random wait between spawns, passed to the DelayScript as its duration.
         */
        private val defaultInterval = FloatRange(5000.0f, 480000.0f)
    }

    private lateinit var delayScript: DelayScript
    private var airplane: AirplaneActor? = null

    private val delayListener: ChangeListener<Script>
    private val removedListener: ChangeListener<ActorEvent>
    /**
     * Used as a height, not a time: spawnAirplane() multiplies a value from it by pixelsPerMeter
     * to get worldY.
     */
    @JvmField
    var spawnIntervalRange: FloatRange = FloatRange(500.0f, 850.0f)
    /**
     * Each plane's distance; it sets both its scale and its on-screen speed.
     */
    @JvmField
    var distanceRange: FloatRange = FloatRange(400.0f, 2500.0f)

    @JvmField
    var speed = 1000f
    @JvmField
    var scale = 0.5f

    @JvmField
    var color: Int = 0xC0AC89
    /**
     * Every live spawned actor; removedListener keeps it in step with disposals.
     */
    private val airplanes: ArrayList<LandscapeActor> = ArrayList()

    private var interval: FloatRange

    init {
        interval = defaultInterval
        delayListener = object : ChangeListener<Script> {
            override fun onEvent(value: Script) {
                // A cancelled delay must neither spawn nor reschedule.
                if (this@AirplaneSpawner.delayScript.isCancelled) {
                    return
                }
                this@AirplaneSpawner.spawnAirplane()
                this@AirplaneSpawner.restartDelay()
            }
        }

        removedListener = object : ChangeListener<ActorEvent> {
            override fun onEvent(value: ActorEvent) {
                val popped = value.popped as LandscapeActor
                // Each actor is listened to once, so the listener detaches itself.
                popped.onDisposed.remove(this)
                val i = airplanes.indexOf(popped)
                if (i == -1) {
                    severe("plane not found")
                    return
                }
                this@AirplaneSpawner.airplanes.removeAt(i)
            }
        }
    }

    override fun onInit() {
        val ticker = context3.renderer.ticker
        // This first duration is replaced when onAttach() calls restartDelay().
        delayScript = DelayScript(1000)
        delayScript.ticker = ticker
        delayScript.finishEvent.add(delayListener)
        delayScript.enabled = true
    }

    override fun onDetached() {
        if (delayScript.running) {
            delayScript.cancel()
        }
        // dispose() fires onDisposed, whose listener takes the actor out of the list
        var i = 0
        // The size is read once and the last element is taken each time, because every dispose()
        // shrinks the list.
        val size = airplanes.size
        while (i < size) {
            val lastIndex = airplanes.size - 1
            val random = airplanes[lastIndex]
            random.dispose()
            i++
        }
    }

    override fun onDispose() {
        delayScript.finishEvent.remove(delayListener)
    }

    override fun matches(command: String): Boolean {
        // Spawns at once without touching the timer.
        if (command == "spawnAirplane") {
            spawnAirplane()
            return true
        }
        return false
    }

    private fun restartDelay() {
        // Cancels any running delay so each restart begins a fresh wait.
        if (delayScript.running) {
            delayScript.cancel()
        }
        val next = RandomUtil.randomLongInRange(interval)
        delayScript.setDuration(next)
        delayScript.start()
    }

    fun spawnAirplane() {
        val pixelsPerMeter = pixelsPerMeter
        val interval = RandomUtil.valueInRange(spawnIntervalRange)
        // E.g. a value of 600 with pixelsPerMeter 2 gives worldY 1200.
        val spawnY = interval * pixelsPerMeter
        val instance = LandscapeStage.getInstance()
        val repository = instance.textureRepo.assets.spriteTree
            ?: throw IllegalStateException("Required value was null.")
        val d = repository.createDisplayObject("AirplaneMc") as DisplayObjectContainer

        val mc = d
        val actor = AirplaneActor(landscapeView, mc)
        actor.color = color
        actor.speedPixels = speed
        actor.scaleBase = scale
        actor.distanceMeters = RandomUtil.valueInRange(distanceRange)

        // Matches the movement factor in AirplaneActor.tick(): speed 1000, distance 2000 and scale
        // 0.5 give 0.25.
        actor.scale = actor.speedPixels / actor.distanceMeters * actor.scaleBase
        actor.autoSizeAndHitArea()
        actor.speedX = 0.07f * pixelsPerMeter
        actor.sideScale = 0.1308997f
        actor.rotation = 0.0f

        val rsRandom = RandomSource.Default
        // 30% of planes get a tilt of -5 to 5 degrees, converted to radians.
        if (rsRandom.nextDouble() < 0.3) {
            actor.rotation = (RandomUtil.lerp(-5.0f, 5.0f) * Math.PI / 180.0f).toFloat()
        }
        actor.direction = if (rsRandom.nextDouble() < 0.5) 1 else 2
        // Starts half a width outside the edge opposite its travel: direction 2 flies right, so it
        // enters from the left.
        actor.worldX = if (actor.direction == 2) {
            -actor.width / 2.0f
        } else {
            landscapeView.width2 + actor.width / 2.0f
        }
        actor.worldY = spawnY

        val container = container2
        landscape.addActorAtDistance(container, actor, actor.distanceMeters)

        // Keeps the latest actor; airplanes holds all of them.
        this.airplane = actor
        actor.onDisposed.add(removedListener)
        this.airplanes.add(actor)
    }

    override fun onAttach() {
        restartDelay()
    }
}
