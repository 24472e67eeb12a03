/*
 * Plays chimney smoke puffs during randomly timed fire windows. onInit must run before onAttach:
 * it creates the schedule (once per instance), wraps it in a FireMonitor driven by context.moment
 * and builds the sprite. onAttach adds the sprite, subscribes to schedule changes and applies
 * weather, tint and play state. onDetached removes both again, and onDispose releases them. The
 * play state is recomputed on schedule events, activity changes and weather deltas.
 */
package seasons

import app.thunder.ContextDelta
import particle.PuffSprite as SmokeSprite
import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import config.FeatureFlags as LandscapeFlags
import app.random.RandomUtil
import rs.core.event.ChangeListener
import app.time.TimeEvent as FireEvent
import app.time.TimeSchedule as FireMonitor
import app.util.BuildFlags

/**
 * Smoke puffs that play while the fire schedule is on.
 */
class ChimneySmoke(depth: Float, name: String? = "smoke") : BaseScreen(name) {
    /**
     * Offsets are stored unscaled and multiplied by getScaleFactor whenever they are applied to
     * the sprite.
     */
    private var offsetX2 = 0f
    private var offsetY2 = 0f
    private lateinit var events: List<FireEvent>
    lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: FireMonitor
    private val fireListener: ChangeListener<FireEvent>

    init {
        setPseudoZ(depth)
        fireListener = object : ChangeListener<FireEvent> {
            override fun onEvent(value: FireEvent) {
                updatePlayState()
            }
        }
    }

    /**
     * Returns true when playing inside an "on" window. Otherwise it returns true whenever
     * fireEnabled is set or the build is a debug build, whatever the play state or schedule.
     */
    private fun isFireActive(): Boolean {
        if (isPlaying() && fireMonitor.currentEventName() == "on") return true
        return fireEnabled || BuildFlags.isDebug
    }

    /**
     * Builds three on/off pairs in time order. Each off time uses its on time plus 0.5 as the
     * lower bound passed to RandomUtil.lerp, ahead of a fixed upper bound.
     */
    private fun createEvents() {
        val events = ArrayList<FireEvent>()
        val fire_from = RandomUtil.lerp(7f, 9f)
        val fire_to = RandomUtil.lerp(fire_from + 0.5f, 10f)
        events.add(FireEvent(fire_from, "on"))
        events.add(FireEvent(fire_to, "off"))

        val fire_from2 = RandomUtil.lerp(13f, 15f)
        val fire_to2 = RandomUtil.lerp(fire_from2 + 0.5f, 16f)
        events.add(FireEvent(fire_from2, "on"))
        events.add(FireEvent(fire_to2, "off"))

        val fire_from3 = RandomUtil.lerp(17f, 21f)
        val fire_to3 = RandomUtil.lerp(fire_from3 + 0.5f, 23f)
        events.add(FireEvent(fire_from3, "on"))
        events.add(FireEvent(fire_to3, "off"))

        this.events = events
    }

    /**
     * NaN wind becomes 0 and NaN temperature becomes 10. When fireEnabled is set, the intensity is
     * forced to -20. Example: NaN temperature with fireEnabled false gives intensity 10.
     */
    private fun updateSmoke() {
        var wind = context.windSpeed()
        if (java.lang.Float.isNaN(wind)) {
            wind = 0f
        }
        var temperature = context.weather.temperature.value
        if (java.lang.Float.isNaN(temperature)) {
            temperature = 10f
        }
        temperature = if (fireEnabled) -20f else temperature

        smoke.intensity = temperature

        applyTint()
        if (smoke.windSpeed != wind) smoke.windSpeed = wind

        updatePlayState()
    }

    private fun applyTint() {
        val colorTransform = smoke.requestColorTransform()
        context.fillColorTransform(colorTransform, getPseudoZ())
        smoke.applyColorTransform()
    }

    /**
     * Returns early when the sprite already matches, so repeated events do not restart the smoke.
     */
    private fun updatePlayState() {
        val shouldPlay = isFireActive()
        if (smoke.isPlaying() == shouldPlay) return
        if (!shouldPlay) smoke.stop()
        if (shouldPlay) smoke.start()
        smoke.isPlay = shouldPlay
    }

    override fun onDetached() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(fireListener)
    }

    override fun onDispose() {
        // onInit assigns fireMonitor before smoke, so if smoke is initialized both are, and
        // disposal is skipped when init never ran.
        if (!::smoke.isInitialized) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    /**
     * Weather or full deltas redo everything, including tint and play state. Light-only deltas
     * refresh just the tint.
     */
    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.weather) {
            updateSmoke()
            return
        }
        if (delta.light) {
            applyTint()
        }
    }

    override fun onActiveChanged(active: Boolean) {
        updatePlayState()
    }

    override fun onInit() {
        // The schedule is kept across re-inits, so a re-initialized instance keeps its original
        // times.
        if (!::events.isInitialized) createEvents()
        fireMonitor = FireMonitor(context.moment)
        fireMonitor.setEvents(events)

        val spriteTree = LandscapeStage.getInstance().textureRepo.landscapeShareTask.tree
        val smoke = SmokeSprite(spriteTree.requireTextures("Puff2"))

        val scale = getScaleFactor()
        smoke.x = offsetX2 * scale
        smoke.y = offsetY2 * scale
        this.smoke = smoke
    }

    override fun onAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(fireListener)
        updateSmoke()
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every ChimneySmoke instance.
         */
        private var fireEnabled = false

        fun spawn(parent: BaseScreen, x: Float, y: Float, pseudoZ: Float) {
            // In simplified UI mode no smoke is created at all.
            if (LandscapeFlags.isSimplifiedUi()) return
            val smoke = ChimneySmoke(pseudoZ)
            smoke.setSmokePosition(x, y)
            parent.addChild(smoke)
        }

        fun attach(parent: BaseScreen, x: Float, y: Float, pseudoZ: Float) = spawn(parent, x, y, pseudoZ)
    }

    /**
     * Before attach the sprite may not exist, so only the offsets are stored and onInit applies
     * them later. Example: x 10 with scale 2 gives smoke.x 20.
     */
    fun setSmokePosition(x: Float, y: Float) {
        offsetX2 = x
        offsetY2 = y
        if (!attached) return
        val scale = getScaleFactor()
        smoke.x = x * scale
        smoke.y = y * scale
    }

}
