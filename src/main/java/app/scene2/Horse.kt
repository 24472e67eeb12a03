/*
 * Sets up a horse as cattle, with its assets, skin, scale, step size and graze head tracks fixed
 * in init. For start, stop and idle-step animations it replaces the base speed curve
 * (getAnimationAngle) and playback rate. While a scripted arena actor drives it, it plays hoof
 * sounds from locomotion track events. Taps cycle the coat colour while it is on stage.
 * scheduleIdleScript loads and runs a HorseGraze script.
 */
package app.scene2

import app.animation.AnimationData
import app.animation.LegPair
import app.arena.Arena
import app.arena.ScriptArenaActor as ArenaScript
import app.cattle.Cattle
import app.geometry.BezierMath
import app.geometry.Vec2
import app.cache.NameHasher
import app.random.RandomUtil
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import village.sprite.ActorSettings
import kotlin.math.pow
import kotlin.random.Random

class Horse(arena: Arena): Cattle(arena) {

    /**
     * Counts taps; the modulo wraps it over four coats, so the first tap gives "black" and the
     * fourth returns to "grey".
     */
    private var colorIndex = 0
    private val tailTrackNames = TAIL_TRACKS
    private val trackCount = 9
    private var stepTimings = arrayOf(StepTiming(0f, 0L), StepTiming(0f, 0L))

    companion object {
        private val BASE_SIZE = 8f..12f
        private val HOOF_SOUNDS = NameHasher.names("hoof_", 7, 1)
        private val COAT_COLORS = arrayOf("grey", "black", "white", "brown")
        private val GRAZE_TRACKS = NameHasher.names("graze/tracks/head/eat_", 4, 1)
        private val GRAZE_UP_TRACKS = NameHasher.names("graze/tracks/head/eat_up_", 4, 1)
        private val TAIL_TRACKS = NameHasher.names("tracks/tail_", 4, 1)
        private val IDLE_TRACKS = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "tracks/kicks",
            "tracks/waving_mane"
        )
        // Locomotion settings looked up by label; findMoveAnimation returns null for any other
        // name.
        private val MOVE_ANIMATIONS = arrayOf(
            ActorSettings().also {
                it.label = "run"
                it.scale = 2f
            },
            ActorSettings().also {
                it.label = "canter"
                it.scale = 12f
            },
            ActorSettings().also {
                it.label = "grot"
                it.scale = 2f
            }
        )

        fun getIdleTracks(): Array<String> = IDLE_TRACKS

        fun findMoveAnimation(name: String): ActorSettings? =
            MOVE_ANIMATIONS.firstOrNull { it.label == name }
    }

    init {
        this.name = "horse"
        assetName = "horse"
        atlasName = "horse"
        extraAtlases = arrayOf("horse.skel")
        fallbackSkin = "grey"
        boundsAnimation = "walk/default"
        setFacing(2)
        scale = 0.124999985f
        setLocked(true)
        stepSize = 120f
        head.animGrazeHeadEat = GRAZE_TRACKS
        head.animGrazeHeadEatUp = GRAZE_UP_TRACKS
    }

    private fun onTap(event: RsMotionEvent) {
        colorIndex += 1
        skinName = COAT_COLORS[colorIndex % COAT_COLORS.size]
    }

    /**
     * Returns a speed for the animation at the given progress, clamped to 0..1. For "walk/start"
     * with baseSpeed 100 at progress 0.40625, and inverseLerp giving 0.5 over 0.125..0.6875, the
     * result is 100·0.5^0.25 ≈ 84.
     */
    override fun getAnimationAngle(name: String, progress: Float): Float {
        val clamped = progress.coerceIn(0f, 1f)
        val baseSpeed = walkSpeed * speedScale
        return when {
            name == "run/end" -> {
                val t = BezierMath.inverseLerp(clamped, 0.3f, 0.82f)
                // The fourth root makes run speed fall quickly soon after 30% and reach 0 by 82%.
                getRunSpeed() + (0f - getRunSpeed()) * t.toDouble().pow(0.25).toFloat()
            }
            name == "walk/start" -> {
                val t = BezierMath.inverseLerp(clamped, 0.125f, 0.6875f)
                0f + (baseSpeed - 0f) * t.toDouble().pow(0.25).toFloat()
            }
            name == "walk/end" ->
                baseSpeed + (0f - baseSpeed) * BezierMath.inverseLerp(clamped, 0.4f, 0.825f)
            // The two idle step tracks creep at a quarter of walk speed, ignoring speedScale.
            name in setOf(IDLE_TRACKS[0], IDLE_TRACKS[1]) -> walkSpeed * 0.25f
            name == "run/from_walk" ->
                baseSpeed + (getRunSpeed() - baseSpeed) * (clamped * clamped)
            else -> super.getAnimationAngle(name, progress)
        }
    }

    /**
     * Only acts when a scripted arena actor drives the horse, on track 0, for a new entry whose
     * animation name has walk, run, grot or canter. It then plays a random hoof sound on "snd"
     * events reported with value 5.
     */
    override fun onTrackStarted(i: Int, data: AnimationData, entry: SpineTrackEntry?) {
        val script = this.script as? ArenaScript ?: return
        if (i != 0) return
        if (entry == trackEntries[0]) return
        if (i != 0) return

        val entry1 = trackEntries[0]
        val name = data.name
        if (entry1 == null || (!name.contains("walk") && !name.contains("run") && !name.contains("grot") && !name.contains("canter"))) return

        entry1.setListener { _, i2, _, eventName ->
            if (i2 == 5 && eventName == "snd") {
                Random.nextInt(7)
                val hoofSound = RandomUtil.pickRequired(HOOF_SOUNDS)
                script.arenaActor.sound.loadSound(hoofSound + ".ogg")
            }
        }
    }

    override fun onSkinApplied() {
        // With no skin chosen, the horse falls back to "grey".
        if (skinName == null) skinName = "grey"
        spineObject.setSlotColor4("shadow_horse", villageArena.backdropColor)
        val animSettings = defaultAnimation
        animSettings.visible = true
        // Leg anchors are given in skeleton units and scaled by the screen scale.
        animSettings.leftAnchor = LegPair(187.7f * getScreenScale(), 593.1f * getScreenScale())
        animSettings.rightAnchor = LegPair(222f * getScreenScale(), 221.5f * getScreenScale())
    }

    override fun onStart() {
        setHeadLowered(false)
    }

    /**
     * For the end animations, the rate uses the first existing variant (plain, then _left, then
     * _right), and then a fixed factor: 3 for walking, 1.6 for running.
     */
    override fun getAnimationRate(animName: String): Float {
        val baseSpeed = walkSpeed * speedScale
        return when {
            animName == "walk/end" -> {
                val yAtX = BezierMath.trapezoidArea(Vec2(0.4f, walkSpeed), Vec2(0.825f, 0f))
                val alt = if (spineObject.state.hasAnimation(animName)) animName else "walk/end_left"
                val alt2 = if (spineObject.state.hasAnimation(alt)) alt else "walk/end_right"
                val rate = computeInertia(alt2, baseSpeed, yAtX / walkSpeed)
                rate * 3f
            }
            animName == "run/end" -> {
                val yAtX = BezierMath.trapezoidArea(Vec2(0.3f, getRunSpeed()), Vec2(0.82f, 0f))
                val alt = if (spineObject.state.hasAnimation(animName)) animName else "run/end_left"
                val alt2 = if (spineObject.state.hasAnimation(alt)) alt else "run/end_right"
                val rate = computeInertia(alt2, getRunSpeed(), yAtX / getRunSpeed())
                rate * 1.6f
            }
            else -> super.getAnimationRate(animName)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Registered when added to the stage and removed when taken off it, so taps only recolour
        // a horse on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    override val tailAnimations: Array<String> get() = tailTrackNames

    /**
     * Adds the idle tracks except the grass-pinching one at index 2.
     */
    override fun getSpecialAnimations(): Set<String?> {
        val base = super.getSpecialAnimations()
        val idle = arrayOf(
            IDLE_TRACKS[0],
            IDLE_TRACKS[1],
            IDLE_TRACKS[3],
            IDLE_TRACKS[4]
        )
        return base + setOf(*idle)
    }

    fun scheduleIdleScript() {
        loadAsync {
            // prepare runs before the script is handed to runScript, inside the async load.
            val script = HorseGraze().also { it.prepare() }
            runScript(script)
        }
    }

    class StepTiming(
        private var speed: Float,
        private var durationMs: Long
    )
}
