/*
 * Runs the airport's plane animations: a takeoff timer and a taxi timer spawn plane views into two
 * child layers and give each one a movement script. Nothing spawns until the preload task has
 * stored the sprite atlas. Each takeoff-timer tick picks a takeoff or a landing with even odds.
 * When that plane's script finishes, the plane is disposed and the next takeoff delay is set, so
 * the chain keeps itself going, while taxi ticks spawn a ground plane and re-arm right away.
 * onAttach and onDetached wire the timers, and onActiveChanged pauses or resumes them and mutes or
 * unmutes audio.
 */
package airport.planes

import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.random.ActionSequence
import app.random.RandomUtil
import app.sound.SoundFactory
import app.sound.SoundPool2
import app.time.Timer
import app.util.AdsState
import rs.core.event.ChangeListener
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.gl.actor.HorizontalBoundsScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import script2.Script
import kotlin.math.floor
import kotlin.random.Random

class PlanesLocation : BaseScreen {
    /**
     * Flying planes from takeoffAction, landingAction and spawnAerobus go here; taxiLayer gets the
     * taxiing ones.
     */
    val takeoffLayer: BaseScreen
    private val taxiLayer: BaseScreen
    /**
     * Both timers get a fresh delay before every start, so this 1000 ms is replaced by
     * scheduleTakeoff and scheduleTaxi.
     */
    private val taxiTimer = Timer(1000L, 1)
    private val takeoffTimer = Timer(1000L, 1)
    /**
     * Makes the first takeoff after attach wait only 1000 ms; onAttach sets it back to true.
     */
    private var firstRun = true
    private var counter = 0
    var audio: SoundPool2? = null
        private set

    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            onPlaneTimer()
        }
    }

    /**
     * Spawns into takeoffLayer and hands the plane to configureLanding, which attaches a
     * TakeoffBehavior.
     */
    private val takeoffAction = Runnable {
        configureLanding(spawnPlane(takeoffLayer))
    }

    /**
     * Pairs of a weight and a skin name; each name must exist in the atlas, because
     * createPlaneSkin throws from checkNotNull when createDisplayObject returns null.
     */
    private val planeChooser = ActionSequence(
        1F to "elParaguas",
        0.5f to "blablaAir",
        1F to "repaJet",
        0.5f to "coronaAir",
        1F to "fairAir",
        0.2F to "fairAir2",
        0.5f to "oFloat",
        0.5f to "gotHigh",
        1f to "hotWings",
        1F to "untitled",
        1f to "airAsia"
    )

    /**
     * Starts a sinking plane just off the left edge, or off the right edge with vx negated when
     * the wind is positive. With speedFactor 1 and nextFloat 0.5: worldY = 18 - (35 + 140) = -157,
     * vy = 56, vx = 350, or 375 for Boing1.
     */
    private val landingAction = object : Runnable {
        override fun run() {
            val f = spawnPlane(takeoffLayer)
            val actor = f.getActor()
            val positive = isWindPositive()

            actor.scaleX = -1f
            actor.worldX = -(actor.width / 2)
            actor.worldY = 18f - (Random.nextFloat() * 70f + 140f) * speedFactor
            actor.isFlipX = positive

            if (f.isBoing1) {
                actor.vx = speedFactor * 375f
            } else {
                actor.vx = speedFactor * 350f
            }

            actor.vy = speedFactor * 56f

            if (positive) {
                actor.worldX = landscapeView.getWidth() + actor.width / 2
                actor.vx = -actor.vx
            }

            f.flipSkinLabels()

            val behavior = LandingBehavior(f)
            behavior.timer.setDelay(10L)
            // minX lies 200 scaled units past the plane's half-width beyond the left edge; maxX is
            // half a plane beyond the right edge.
            behavior.minX = -actor.width / 2 - speedFactor * 200f
            behavior.maxX = landscapeView.getWidth() + actor.width / 2
            behavior.liftX = speedFactor * 18f
            behavior.finishListener = this@PlanesLocation::onLandingFinish
            f.setScript(behavior)
        }
    }

    /**
     * Each taxi tick both spawns a plane and re-arms the timer, unlike the takeoff chain, which
     * re-arms only when a flight finishes.
     */
    private val carTimerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            runIfReady(taxiAction)
            scheduleTaxi()
        }
    }

    /**
     * HorizontalBoundsScript moves the plane from startX to endX, each a margin beyond an edge.
     * Example with speedFactor 1, actor width 200, screen width 1000: startX = -100 - 100 = -200,
     * endX = 100 + 1000 + 100 = 1200, vx = 80.
     */
    private val taxiAction = Runnable {
        val view = spawnPlane(taxiLayer)
        val actor = view.getActor()
        actor.scaleX = -0.6666667f
        actor.scaleY = 0.6666667f

        // Even odds of starting at endX and moving left instead.
        val flip = Random.nextFloat() < 0.5f

        val margin = 100 * speedFactor
        val behavior = HorizontalBoundsScript(actor)
        behavior.startX = -actor.width / 2f - margin
        val width = landscapeView.getWidth()
        behavior.endX = actor.width / 2f + width + margin
        behavior.screenWidth = width.toFloat()
        behavior.fadeLength = margin

        actor.worldX = behavior.startX
        actor.vx = speedFactor * 80f
        if (flip) {
            actor.worldX = behavior.endX
            actor.vx = -actor.vx
        }

        view.flipSkinLabels()
        actor.worldY = speedFactor * 5f
        actor.isFlipX = flip
        view.flipSkinLabels()

        behavior.finishListener = this::onTaxiFinish
        view.setScript(behavior)
    }

    /**
     * Read on every use, so a scale change reaches the next spawned plane.
     */
    private val speedFactor: Float
        get() = getScaleFactor()

    /**
     * Set only by the preload task's finish callback and cleared in onDispose; runIfReady checks
     * it.
     */
    var atlas: SpriteTree? = null
        private set

    /**
     * Builds a FantasyAerobus view and adds the named atlas display object under the actor's
     * content container as "skin". It needs atlas to be set, or checkNotNull throws
     * IllegalStateException.
     */
    fun createPlaneSkin(parent: BaseScreen, skinName: String): PlaneView {
        val airplane = PlaneView("FantasyAerobus")
        parent.addChild(airplane)

        val skinContainer = airplane.getActor().content as DisplayObjectContainer
        val skin = checkNotNull(checkNotNull(atlas).createDisplayObject(skinName)).also { skinContainer.addChild(it) } as DisplayObjectContainer
        skin.name = "skin"

        // The turbine moves into the actor container, keeping its on-screen position
        val engine = skin.getChildByNameOrNull("turbine")
        val w = Vec2()
        if (engine != null) {
            engine.localToGlobal(w, w)
            skinContainer.addChild(engine)
            skinContainer.globalToLocal(w, w)
            engine.x = w.values[0]
            engine.y = w.values[1]
            airplane.setSkin(engine)
        }

        val tailLabel = skin.getChildByNameOrNull("tailLabel")
        val tailPaint = skin.getChildByNameOrNull("tailPaint")

        // The tail label shows only inside the tail paint's shape; if either part is missing, no
        // mask is set.
        if (tailLabel != null && tailPaint != null) {
            tailLabel.mask = tailPaint
        }
        return airplane
    }

    /**
     * While ads play or are paused this returns without arming the timer, so the takeoff chain
     * stays stopped until onAttach or onActiveChanged calls it again.
     */
    private fun scheduleTakeoff() {
        if (disabled || AdsState.adPlaying || AdsState.adsPaused) {
            return
        }

        // The delay comes from RandomUtil.lerp over 5000..20000 ms and is truncated to Long.
        var t = RandomUtil.lerp(5000f, 20000f).toLong()

        if (firstRun) {
            firstRun = false
            t = 1000L
        }

        takeoffTimer.setDelay(t)
        takeoffTimer.start()
    }

    /**
     * Unlike scheduleTakeoff, this ignores adsPaused.
     */
    private fun scheduleTaxi() {
        if (disabled || AdsState.adPlaying) {
            return
        }

        val t = RandomUtil.lerp(30000f, 120000f).toLong()

        taxiTimer.setDelay(t)
        taxiTimer.start()
    }

    /**
     * Public entry points; they do nothing while the atlas is still loading.
     */
    fun startLanding() {
        runIfReady(landingAction)
    }

    fun startTakeoff() {
        runIfReady(takeoffAction)
    }

    // The towers' taps call these (TowerLightsLandscape); what an enabled tower does is shown nowhere.
    fun enableTvTower() {}

    fun enableTower() {}

    /**
     * Sets a level run at 595 scaled units starting at worldY 18 scaled, from the right edge when
     * the wind is positive. minX and maxX are half a plane beyond each edge, and liftX is 400
     * scaled.
     */
    private fun configureLanding(plane: PlaneView) {
        val actor = plane.getActor()
        val positive = isWindPositive()

        actor.scaleX = -1f
        actor.worldX = -(actor.width / 2)
        actor.worldY = speedFactor * 18f
        actor.isFlipX = positive
        actor.vx = speedFactor * 595f
        actor.vy = 0f
        if (positive) {
            actor.worldX = landscapeView.getWidth() + actor.width / 2
            actor.vx = -actor.vx
        }

        plane.flipSkinLabels()

        val behavior = TakeoffBehavior(plane)
        behavior.timer.setDelay(10L)
        behavior.setMinX(-actor.width / 2)
        behavior.setMaxX(landscapeView.getWidth() + actor.width / 2)
        behavior.setLiftX(400 * speedFactor)
        behavior.finishListener = this::onTakeoffFinish
        plane.setScript(behavior)
    }

    /**
     * Decides which edge flights start from: a positive value starts them at the right edge,
     * moving left.
     */
    private fun isWindPositive(): Boolean {
        return context.windSpeed() > 0
    }

    /**
     * Every spawn action goes through here because the skinned branch needs the atlas. A tick
     * before loading spawns nothing, and since only finish callbacks re-arm it, the takeoff timer
     * then stays idle until scheduleTakeoff runs again.
     */
    private fun runIfReady(runnable: Runnable) {
        if (atlas == null) {
            return
        }

        runnable.run()
    }

    /**
     * Landing and takeoff finishes both dispose the plane and re-arm the takeoff timer, which
     * keeps the flight chain going.
     */
    private fun onLandingFinish(script: Script) {
        (script as PlaneBehavior).plane.dispose()
        scheduleTakeoff()
    }

    private fun onTakeoffFinish(script: Script) {
        val behavior = script as PlaneBehavior
        behavior.plane.dispose()
        scheduleTakeoff()
    }

    /**
     * The cast expects the actor's data to be its PlaneView; the taxi timer is not touched here.
     */
    private fun onTaxiFinish(script: Script) {
        val behavior = script as HorizontalBoundsScript
        val data = behavior.getActor().data as PlaneView
        data.dispose()
    }

    constructor(name: String?, path: String?) : super(
        name,
        path
    ) {
        this.taxiLayer = BaseScreen("taxi_mc")
        this.takeoffLayer = BaseScreen("take_off")

        addChild(this.taxiLayer)
        addChild(this.takeoffLayer)
    }

    /**
     * "q", "w" and "e" spawn a takeoff, a landing and a taxi plane and return true; any other name
     * returns false.
     */
    override fun matches(name: String): Boolean {
        if (name == "q") {
            runIfReady(takeoffAction)
            return true
        }

        if (name == "w") {
            runIfReady(landingAction)
            return true
        }

        if (name == "e") {
            runIfReady(taxiAction)
            return true
        }

        return false
    }

    /**
     * Loads the sprite tree from the assets URL's "/planes" folder; the callback ignores the
     * TaskResult and copies task.spriteTree into atlas.
     */
    override fun createPreloadTask(): Task2 {
        val resPath = landscape.requireAssetsUrl() + "/planes"
        val renderer = landscape.getRenderer()
        val task = SpriteTreeDiskLoadTask(renderer, resPath, 4)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                atlas = task.spriteTree
            }
        }

        return task
    }

    /**
     * nextFloat is in [0, 1), so values below 0.5 pick takeoffAction and the rest pick
     * landingAction.
     */
    private fun onPlaneTimer() {
        counter++

        if (Random.nextFloat() < 0.5) {
            runIfReady(takeoffAction)
            return
        }

        runIfReady(landingAction)
    }

    /**
     * Going inactive stops both timers and mutes audio; becoming active re-arms both, so flights
     * resume after a pause.
     */
    override fun onActiveChanged(isActive: Boolean) {
        audio?.setMuted(!isActive)
        if (!isActive) {
            takeoffTimer.stop()
            taxiTimer.stop()
            return
        }

        scheduleTakeoff()
        scheduleTaxi()
    }

    override fun onStartShallow() {
    }

    // Mostly a skinned FantasyAerobus, otherwise one of the stock planes
    private fun spawnPlane(parent: BaseScreen): PlaneView {
        val plane: PlaneView
        if (Random.nextFloat() < 0.6) {
            plane = createPlaneSkin(parent, planeChooser.pick() as String)
        } else {
            // roll is below 1, so the index stays within 0..3; for example roll 0.8 gives
            // floor(3.2) = 3, "Boing1".
            val roll = Random.nextFloat()
            plane = PlaneView(planeNames[floor(roll * planeNames.size).toInt()])
            parent.addChild(plane)
        }
        // Runs after the plane is parented in both branches.
        plane.updateVisuals()
        return plane
    }

    /**
     * Starts an "Aerobus1" takeoff already 400 scaled units in, always moving right whatever the
     * wind, with rotateAt -400 and liftX 200 scaled. It skips runIfReady because a stock plane
     * needs no atlas.
     */
    fun spawnAerobus() {
        val view = PlaneView(planeNames[0])
        takeoffLayer.addChild(view)
        val actor = view.getActor()
        actor.scaleX = -1f
        actor.worldX = 400 * speedFactor
        actor.worldY = speedFactor * 18f
        actor.vx = speedFactor * 595f
        actor.vy = 0f
        val script = TakeoffBehavior(view)
        script.setRotateAt(-400f)
        script.timer.setDelay(10L)
        script.setMinX(-actor.width / 2)
        script.setMaxX(landscapeView.getWidth() + actor.width / 2)
        script.setLiftX(200 * speedFactor)
        script.finishListener = this::onTakeoffFinish
        view.setScript(script)
    }

    /**
     * Timers are armed only if isPlaying(), but the listeners are added either way.
     */
    override fun onAttach() {
        firstRun = true
        counter = 0

        if (isPlaying()) {
            scheduleTakeoff()
            scheduleTaxi()
        }

        takeoffTimer.onTick.add(timerListener)
        taxiTimer.onTick.add(carTimerListener)
    }

    /**
     * Removes the listeners that onAttach adds, so attach and detach can repeat without adding
     * duplicate listeners.
     */
    override fun onDetached() {
        takeoffTimer.onTick.remove(timerListener)
        taxiTimer.onTick.remove(carTimerListener)
        takeoffTimer.stop()
        taxiTimer.stop()
    }

    /**
     * Releases the sound pool from onInit and the atlas from preload; after this, runIfReady
     * ignores every action.
     */
    override fun onDispose() {
        audio?.dispose()
        audio = null

        atlas?.dispose()
        atlas = null
    }

    override fun onInit() {
        this.audio = SoundFactory.createPool(getServices())
    }

    companion object {
        /**
         * When true, both schedule methods return early.
         */
        private var disabled: Boolean = false

        /**
         * Stock plane names, indexed at random by spawnPlane; spawnAerobus uses index 0.
         */
        private val planeNames = arrayOf(
            "Aerobus1",
            "Aerobus2",
            "Aerobus3",
            "Boing1",
        )
    }
}
