/*
 * Places the snowman skeleton actor near a navigation node of the village arena. It shows the
 * actor only in winter, and only when the snowman was built within the last three days or the
 * arena flag is enabled. A per-frame tick plays random eye blinks, and at night it holds the eye
 * on a fixed blink frame and pauses the behaviour script. onInit builds the actor,
 * createPreloadTask loads it, onAttach positions it and subscribes to ticks and visibility
 * changes, and onDetached undoes those subscriptions. The blinking and paused setters both funnel
 * into updateScriptState.
 */
package app.snowman

import app.animation.SpineActor
import app.arena.ArenaActor
import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.random.RandomUtil
import app.util.AdsState
import time.TimeUtils
import app.village.VillageArena
import app.village.VillageLandscape
import rs.core.task.Task2

class SnowmanController : BaseScreen() {
    lateinit var actor: SpineActor

    /**
     * Becoming true sets the countdown to 0 so the next tick blinks at once and schedules the
     * following blink; becoming false sets -1, which stops blinks.
     */
    var wasVisible = false

    set(value) {
        if (field == value) return
        field = value
        blinkCountdown = if (value) 0 else -1
    }

    private var blinkCountdown: Long = -1

    var blinking = false
    set (value) {
        if (field == value) return
        field = value
        updateScriptState()
    }

    var paused = false
    set (value) {
        if (field == value) return
        field = value
        updateScriptState()
    }

    private fun playBlink() {
        actor.spineObject.setAnimation(1, "eye/blink", false)
    }

    private fun onVisibleChange(it: Boolean) {
        updateVisibleState()
    }

    private fun tick(elapsed: Long) {
        blinking = isNightTime()
        updateVisibleState()
        // A countdown of -1 means blinks are off. When it drops below zero, a new delay comes from
        // RandomUtil.lerp(1.5f, 8f) seconds; for example 3.2 becomes 3200 ms.
        if (blinkCountdown != -1L) {
            blinkCountdown -= elapsed
            if (blinkCountdown < 0) {
                blinkCountdown = (RandomUtil.lerp(1.5f, 8f) * 1000).toLong()
                playBlink()
            }
        }
    }

    private fun updateVisibleState() {
        // The snowman counts as visible only when it is shown, loaded and it is not night. At
        // night, track 1 is parked on frame 3 of the blink animation and stopped.
        wasVisible = actor.isVisible && actor.isLoaded && !blinking
        if (blinking) {
            actor.spineObject.setAnimation(1, "eye/blink", false).apply { setFrame(3); stop() }
        }
    }

    override fun createPreloadTask(): Task2? {
        // Returns null, so nothing is preloaded, unless the snowman was built within three days or
        // an ad is paused or playing.
        if (!isBuiltRecently() && !AdsState.adsPaused && !AdsState.adPlaying) {
            return null
        }

        return actor.createLoadTask()
    }

    override fun onDetached() {
        actor.onVisibleChange.remove(::onVisibleChange)
        getContainer().removeChild(actor)
        context.renderer.frameTimer.onTick.remove(::tick)
        wasVisible = false
    }

    override fun onDispose() {
        actor.spineObject.dispose()
    }

    override fun onInit() {
        val actor = ArenaActor(arena)
        actor.name = "snowman"
        actor.assetName = "grandpa"
        actor.atlasName = "grandpa"
        actor.setFacing(1)
        actor.extraAtlases = arrayOf("snowman.skel")
        actor.boundsAnimation = "idle"
        actor.scale = 0.78124994f
        this.actor = actor
        context.snowmanController = this
    }

    // the controller as GrandpaSnowmanScene reads it
    /** The snowman's skeleton actor. */
    val snowmanSprite: SpineActor
        get() = actor

    /** The snowman's skeleton is loaded. */
    val isLoaded: Boolean
        get() = actor.isLoaded

    /** The controller's part shows (the scene shows it while the grandpa builds the snowman). */
    var visible: Boolean
        get() = isVisible()
        set(value) = setVisible2(value)

    val arena: VillageArena
        get() {
            return (landscape as VillageLandscape).arena2
        }

    val seasonName: String
        get() {
            return context.season.id
        }

    fun isBuiltRecently(): Boolean {
        val lastBuildTime = landscape.requireInfo().getTimestamp("snowman_build_timestamp")
        val millis = TimeUtils.now() - lastBuildTime
        // 259,200,000 ms. Because only strictly more than this counts as past, a build exactly
        // three days old is still recent.
        val threeDaysInMillis = 3 * 24 * 60 * 60 * 1000L
        val isPast = millis > threeDaysInMillis
        return !isPast
    }

    fun isNightTime(): Boolean {
        val hour = TimeUtils.getHour(context.moment.getLocalTime())
            // Night runs from 22:00 through 06:59 local time.
            return hour < 7 || hour >= 22
    }

    override fun onAttach() {
        val m = arena
        // The offset puts the actor 90 units along the node's first component and -80 along its
        // second. The second component becomes worldZ, while worldY stays pinned to 0.
        val p = m.navGraph.getNode(8).getPosition().copy().plus(Vec2(90f, -80f))
        actor.worldX = p.components[0]
        actor.worldY = 0f
        actor.worldZ = p.components[1]
        getContainer().addChild(actor)

        actor.spineObject.setDefaultMix(0f)
        actor.spineObject.isPlaying = true

        // Shown only in the "winter" season, and then only if recently built or the arena flag is
        // on.
        val visible = (isBuiltRecently() || VillageArena.flags.isEnabled()) && seasonName == "winter"

        actor.isVisible = visible
        actor.onVisibleChange.add(::onVisibleChange)
        updateVisibleState()

        // Attaches or pauses the script to match the current blinking and paused state before
        // ticking starts.
        updateScriptState()
        context.renderer.frameTimer.onTick.add(::tick)
    }

    fun updateScriptState() {
        // At night or when paused the existing script is paused; otherwise it is replaced by a
        // fresh SnowmanLife.
        if (blinking || paused) {
            actor.script?.setPlay(false)
        } else {
            actor.script?.cancel()
            actor.runScript(SnowmanLife())
        }
    }

    companion object
}
