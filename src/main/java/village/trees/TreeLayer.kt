/*
 * Builds and manages the tree scene. buildScene creates the tree, wind and objects actors,
 * createPreloadTask loads all three, and onAttach places them at nav node 8 and subscribes to sky
 * changes; onDeactivate and onDispose undo this. On each sky change, updateWeatherAnimation blends
 * the tree's storm track and picks a seasonal wind animation from wind strength and direction.
 */
package village.trees

import app.animation.SpineActor
import app.arena.ArenaActor
import app.geometry.BezierMath
import app.landscape4.BaseScreen
import app.village.VillageArena
import app.village.VillageLandscape
import rs.core.event.DeltaEvent
import rs.core.task.LoadTask
import rs.core.task.Task2
import kotlin.math.max
import kotlin.math.min

class TreeLayer : BaseScreen() {
    /**
     * Name of the wind animation now playing, so the animation restarts only when the chosen name
     * changes.
     */
    private var animationName: String? = null
    private var swingEnabled = true
    lateinit var tree: TreeActor
    lateinit var treeWind: SpineActor
    lateinit var treeObjects: SpineActor

    private val season: String
        /**
         * Returns current season id
         */
        get() {
            return context.season.id
        }

    private fun onSkyChange(event: DeltaEvent) {
        updateWeatherAnimation()
    }


    /**
     * Does nothing unless the tree has a track 1 entry, which TreeActor.onSkinApplied sets up.
     */
    private fun updateWeatherAnimation() {
        val state = tree.spineObject.state
        val entry = state.getCurrent(1)
        if (entry != null) {
            val strength = getWindStrength()
            val windSpeed = context.windSpeed()
            var direction = java.lang.Math.signum(windSpeed).toInt()
            // Negative wind gives a positive alpha and positive wind a negative one; zero wind
            // gives 0.
            entry.setAlpha(-direction * strength)
            // Positive wind maps to direction 1; zero or negative wind maps to 2.
            direction = if (direction > 0) 1 else 2
            treeWind.direction = direction
            state.getCurrent(0)
            var animation: String? = null
            val season = context.season.id
            // The strength bands are below 0.2 (calm), below 0.333, below 0.666 and the rest.
            // Winter has no calm animation, and any season other than the three listed gets none.
            when (season) {
                "spring" -> {
                    if (strength < 0.2f) animation = "calm_spring"
                    else if (strength < 0.333f) animation = "spring_storm_flower"
                    else if (strength < 0.666f) animation = "spring_storm_flower2"
                    else animation = "spring_storm_flower3"
                }
                "autumn" -> {
                    if (strength < 0.2f) animation = "calm_autumn"
                    else if (strength < 0.333f) animation = "autumn_storm_leaf"
                    else if (strength < 0.666f) animation = "autumn_storm_leaf2"
                    else animation = "autumn_storm_leaf3"
                }
                "winter" -> {
                    if (!(strength < 0.2f)) {
                        if (strength < 0.333f) animation = "winter_storm_snow"
                        else if (strength < 0.666f) animation = "winter_storm_snow2"
                        else animation = "winter_storm_snow3"
                    }
                }
                else -> {
                }
            }
            // With no animation, the wind track is cleared and the stored name reset, so the next
            // chosen animation starts fresh.
            if (animation == null) {
                treeWind.spineObject.state.clearTrack(0)
                animationName = null
                return
            }
            if (animationName != animation) {
                animationName = animation
                val track = treeWind.spineObject.setAnimation(0, animation, true)
                var speed = 1f
                // Calm plays at 1. Stormier bands start at 0.35 and add up to 1.2 as strength goes
                // from 0.2 to 1: strength 0.6 gives 0.35 + 0.5 * 1.2 = 0.95. The time scale is set
                // only when the animation changes.
                if (strength >= 0.2f) {
                    speed = 0.35f
                    speed += BezierMath.inverseLerp(strength, 0.2f, 1f) * 1.2f
                }
                track.setTimeScale(speed)
            }
        }
    }

    override protected fun createPreloadTask(): Task2 {
        val task = LoadTask()
        task.addOrNot(tree.createLoadTask())
        task.addOrNot(treeWind.createLoadTask())
        task.addOrNot(treeObjects.createLoadTask())
        return task
    }

    /**
     * Detaches the three actors, clears the objects' track 0 and stops listening to sky changes,
     * reversing onAttach.
     */
    override protected fun onDeactivate() {
        getContainer().removeChild(tree)
        getContainer().removeChild(treeWind)
        getContainer().removeChild(treeObjects)
        treeObjects.spineObject.state.clearTrack(0)
        landscapeView.skyModel.eventDispatcher.remove(::onSkyChange)
    }

    override protected fun onDispose() {
        tree.spineObject.dispose()
        treeWind.spineObject.dispose()
        treeObjects.spineObject.dispose()
    }

    /**
     * Create child elements like objects
     */
    override protected fun buildScene() {
        // These lateinit fields must be set here before createPreloadTask, onAttach, onDeactivate
        // or onDispose reads them; reading one earlier throws
        // UninitializedPropertyAccessException.
        tree = TreeActor(getArena())
        treeWind = ArenaActor(getArena()).also {
            it.name = "tree_wind"
            it.assetName = "grandpa"
            it.atlasName = "grandpa"
            it.extraAtlases = arrayOf("tree_wind.skel")
            it.texturePath = "tree"
            it.boundsAnimation = "storm_leaf"
            it.scale = 0.78124994f
            // The bounds are computed and copied once, at build time.
            it.bounds.copyFrom(it.computeBounds())
        }
        treeObjects = ArenaActor(getArena()).also {
            it.name = "tree_objects"
            it.assetName = "grandpa"
            it.atlasName = "grandpa"
            it.extraAtlases = arrayOf("tree_objects.skel")
            it.texturePath = "tree"
            it.scale = 0.78124994f
            it.bounds.copyFrom(it.computeBounds())
        }
    }

    /**
     * Returns wind strength, clamped to 0...1 range
     * 0 - calm, 1 - storm
     */
    fun getWindStrength(): Float {
        val ws = java.lang.Math.abs(context.windSpeed())
        // Quadratic in wind speed: 0.6125 * ws² / 137.8125. So |ws| 10 gives about 0.444, and |ws|
        // 15 or more gives 1.
        return min(max(0.6125f * (ws * ws) / 137.8125f, 0f), 1f)
    }

    fun getArena(): VillageArena {
        return (landscape as VillageLandscape).arena2
    }

    fun setSwing(swing: Boolean) {
        swingEnabled = swing
        // When swing is true, the two slots get "swing" and "swing1"; otherwise both get an empty
        // name.
        tree.spineObject.setAttachment("swing", if (swing) "swing" else "")
        tree.spineObject.setAttachment("swing2", if (swing) "swing1" else "")
    }

    /**
     * Places the actors from nav node 8. The wind skeleton is shifted left by bodyHeight times its
     * screen scale, and both wind and objects take the node's second component minus 1 as z.
     */
    override protected fun onAttach() {
        // the wind and objects skeletons are there once the preload has loaded them
        for (actor in listOf(treeWind, treeObjects)) actor.spineObject.apply { setDefaultMix(0f); isPlaying = true; useCulling = false }
        getContainer().addChild(tree)
        getContainer().addChild(treeWind)
        getContainer().addChild(treeObjects)
        val landscape = getArena()
        val walkGraph = landscape.navGraph
        val point = walkGraph.getNode(8).getPosition()
        val pos = point.components
        tree.setWorldPositionXZ(point)
        treeWind.isVisible = true
        treeWind.worldX = pos[0] - TreeActor.bodyHeight * treeWind.getScreenScale()
        treeWind.worldY = 0f
        treeWind.worldZ = pos[1] - 1f
        treeObjects.isVisible = true
        treeObjects.worldX = pos[0]
        treeObjects.worldY = 0f
        treeObjects.worldZ = pos[1] - 1f
        // The tree's skin follows the season id, and the swing attachments show in every season
        // except winter.
        tree.skinName = season
        setSwing(season != "winter")
        landscapeView.skyModel.eventDispatcher.add(::onSkyChange)
        // Called once right away, so the wind animation matches the current sky without waiting
        // for a change event.
        updateWeatherAnimation()
    }

    companion object {

    }
}
