package app.cat

import app.physics2.Command as PoseController
import animal.CatPose as ActivityPose
import animal.Animal as CatActorBase
import app.arena.Arena
import app.animation.SpineActor
import app.arena.ArenaActor
import app.arena.InputResult
import app.arena.ScriptArenaActor
import app.util.CacheBuster
import village.sprite.ActorSettings
import village.sprite.AnimationSpec
import app.animation.LegPair
import rs.core.p
import kotlin.math.pow

class CatActor(arena: Arena): CatActorBase(arena)  {
    private var lastWalkTime = 0L
    private var lastSitTime = 0L
    private var lastLieTime = 0L

    init {
        this.name = "cat"
        assetName = "cat"
        atlasName = "cat"
        extraAtlases = arrayOf("cat.skel")
        boundsAnimation = "walk/default"
        setFacing(2)
        scale = 0.32812497f
        setLocked(true)
        stepSize = 60f
        val activitySettings = ActorSettings()
        activitySettings.label = "run"
        activitySettings.scale = 6.7f
        // Anchors are multiplied by the projected scale so they track the drawn size of the cat.
        activitySettings.leftAnchor = LegPair(getScreenScale() * 19.26f)
        activitySettings.rightAnchor = LegPair(getScreenScale() * 203.7f)
        activitySettings.visible = false
        setActiveAnimation(activitySettings)
        setAnimationMap(mapOf(
                Pair("run", "walk") to AnimationSpec(388.07f * getScreenScale(), "run/to_walk"),
                Pair("walk", "run") to AnimationSpec(106.3f * getScreenScale(), "run/from_walk")
            )
        )
        setRunSpeed(400f)
        baseAnimation = "walk" // a cat walks from the start: its first walk turns by "walk/turn", as its later ones
        walkSpeed = 100f // shown nowhere: a quarter of its run (README, "Where the code shows no rule")
        setPivotVisible(true)
    }

    private fun startSitScript(cat: CatActor, it: SpineActor) {
        val script = CatChill()
        cat.runScript(script)
    }

    override fun getAnimationAngle(name: String, time: Float): Float {
        // Track animations never move the cat, whatever their time.
        if (name.contains("walk/tracks")) {
            return 0f
        }
        val walkSpeed = walkSpeed * speedScale
        return when (name) {
            "idle/turn_back_and_back" -> if (time > 0.8f) walkSpeed else 0.0f
            "walk/start" -> walkSpeed * time.toDouble().pow(0.5).toFloat()
            "run/stop" -> if (time < 0.3f) getRunSpeed() else 0.0f
            "idle/shakes_off" -> if (time > 0.75f) walkSpeed else 0.0f
            "walk/stop" -> if (time < 0.75f) walkSpeed else 0.0f
            "run/to_walk" -> {
                // Smoothstep easing: time 0.5 gives 0.5, time 0.25 gives 0.15625, flattening both
                // ends of the run-to-walk blend.
                val time2 = time * time * (3.0f - 2.0f * time)
                val runSpeed = getRunSpeed()
                // The cube root makes speed leave run speed quickly; at time2 0.125 the blend is
                // already halfway from run to walk.
                runSpeed + ((walkSpeed - runSpeed) * time2.toDouble().pow(0.3333333432674408).toFloat())
            }
            else -> super.getAnimationAngle(name, time)
        }
    }

    override fun createPoseActivity(pose: ActivityPose): PoseController {
        return CatPoseController(pose)
    }

    /** The cat's walk level (the test scene puts it on the road's). */
    fun setViewState(id: app.scene.walk.VillageLevel.VillageLevelId) = setLevelId(id)

    fun getLastSitTime(): Long {
        return this.lastSitTime
    }

    fun getLastLieTime(): Long {
        return this.lastLieTime
    }

    fun getLastWalkTime(): Long {
        return this.lastWalkTime
    }

    override fun canHandleRequest(request: String): Boolean {
        val script = this.script
        // Only an arena script that accepts the request lets the cat handle it; any other script
        // refuses.
        return script is ScriptArenaActor && script.handleRequest(request) == InputResult.ACCEPT
    }

    fun scheduleSitScript() {
        loadAsync { startSitScript(this, it) }
    }

    fun setLastSitTime(time: Long) {
        this.lastSitTime = time
    }

    fun setLastLieTime(time: Long) {
        this.lastLieTime = time
    }

    fun setLastWalkTime(time: Long) {
        this.lastWalkTime = time
    }

    override fun onSkinApplied() {
        skinName = "orange"
        val settings = defaultAnimation
        settings.visible = true
        // After the skin loads the left anchor becomes a range and the activity settings turn
        // visible.
        settings.leftAnchor = LegPair(22.2f * getScreenScale(), 24.3f * getScreenScale())
        settings.rightAnchor = LegPair(37.1f * getScreenScale())
    }

    // Falls back to the left, then the right end animation when the skeleton lacks the stop one.
    override fun getAnimationRate(animName: String): Float {
        return if (animName == "walk/stop") {
            var stopName = animName
            // The second check also runs after a fallback, so a skeleton lacking both "walk/stop"
            // and "walk/end_left" ends on "walk/end_right".
            if (!spineObject.state.hasAnimation(stopName)) {
                stopName = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(stopName)) {
                stopName = "walk/end_right"
            }
            // The 0.75 threshold matches the point where "walk/stop" stops moving in
            // getAnimationAngle.
            refreshPivot(stopName, walkSpeed * speedScale, 0.75f)
        } else if (animName == "run/stop") {
            var stopName = animName
            if (!spineObject.state.hasAnimation(stopName)) {
                stopName = "run/end_left"
            }
            if (!spineObject.state.hasAnimation(stopName)) {
                stopName = "run/end_right"
            }
            // The 0.3 threshold matches the moving part of "run/stop" in getAnimationAngle.
            refreshPivot(stopName, getRunSpeed(), 0.3f)
        } else {
            super.getAnimationRate(animName)
        }
    }

    /** The stop distance of [animName] when the cat keeps [speed] for the first [until] of it and then stands. */
    private fun refreshPivot(animName: String, speed: Float, until: Float): Float {
        return speed * until * spineObject.state.getAnimationDuration(animName)
    }

    /**
     * The cat is held by a scene outside its own scripts: its busy flag (the saucer's abduction sets it, the taken cat's
     * script waits for its release, WaitForControlReleaseTask "wait_external_control_release"; the chase needs it held).
     */
    val externalControl: rs.core.event.BooleanProperty<Boolean>
        get() = busyProperty

    /** Lets the cat go from the scene that holds it: its taken script goes on. */
    override fun release() {
        externalControl.value = false
    }

    private var pivotVisible = false

    /** Kept only: what the pivot shows is named nowhere. */
    fun setPivotVisible(visible: Boolean) {
        pivotVisible = visible
    }

    override fun doDispose() {
        super.doDispose()
        p("Cat.doDispose(), isDisposed=${isDisposed}, script=${this.script}")
    }

    
    companion object {
        private val idleAnimNames = app.cache.NameHasher.names(
                "sit/idle_",
                5,
                1
            )
        private const val sitTracksName = "sit/tracks"
        private val sitHeadTrackName = "${sitTracksName}/head" 
        private val sitTailTrackName = "${sitTracksName}/tail"

        private val lieRestIdleNames = app.cache.NameHasher.names(
                "lie/rest/idle_",
                4,
                1
            )

        fun getIdleNames(): Array<String> {
            return idleAnimNames
        }

        fun getLieRestIdleNames(): Array<String> {
            return lieRestIdleNames
        }
    }
}
