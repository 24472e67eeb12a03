/*
 * Builds an animated horse. The companion turns a texture atlas into one movie clip per pose spec,
 * reading numbered atlas regions and setting role-specific pivots scaled to the texture variant.
 * The actor wraps those clips in a track stack that starts on "head_down". At run time
 * createStopWalk picks the stop-walk track that matches head position and direction.
 */
package app.horse2

import app.track.MovieClipVectorSource
import app.track.TrackScript
import app.track.TrackStack
import app.util.CacheBuster
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * Animated horse actor that wraps TrackStack
 *
 *
 * | Role | Clips
 * | ---- | ---------
 * | 0    | default
 * | 1    | alternate
 */
class HorseActor(
    val role: Int,
    clips: Array<MovieClip>
): PhysicsActor(buildTrackStack(clips)) {

    /**
     * This cast holds because the constructor hands PhysicsActor a TrackStack built from the
     * clips.
     */
    val trackStack
        get() = content as TrackStack

    /**
     * createStopWalk reads this to choose between the head-down and upright stop-walk tracks.
     */
    var headDown = false
    /**
     * isHeadDown reads and writes headDown, and the setter's JVM name is fixed here.
     */
    @set:JvmName("setIsHeadDown")
    var isHeadDown by ::headDown
    /** 0 standing; 1 or 2 the leg the walk cycle is on (the start-walk side, then each half-step). */
    var walkPhase = 0
    /**
     * Another name for walkPhase that shares its value.
     */
    var walkDirection by ::walkPhase
    /** The landscape's scale the horse is drawn at (its hit box and leave distances grow with it). */
    var vectorScale = 1f
    @set:JvmName("setPlaying")
    var play by ::isPlay

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    /**
     * Direction 1 picks the left track and any other value the right, so headDown true with
     * direction 2 gives "stop_walk_head_down_right".
     */
    fun createStopWalk(): TrackScript {
        val name = if (headDown) {
            if (direction == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right"
        } else {
            if (direction == 1) "stop_walk_left" else "stop_walk_right"
        }
        val track = trackStack.selectTrackByName(name)
        return TrackScript(track)

    }

    /**
     * name is both the clip name and the prefix of its atlas regions, and frameCount is how many
     * numbered regions are read.
     */
    class ClipSpec(var name: String, var frameCount: Int)

    companion object {

        /**
         * Specs for role 0, whose order here is the clip order in the source.
         */
        private val defaultClips = arrayOf(
            ClipSpec("graze_left", 81),
            ClipSpec("graze_right", 81),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 25),
            ClipSpec("start_walk_head_down_right", 24),
            ClipSpec("stop_walk_head_down_left", 25),
            ClipSpec("stop_walk_head_down_right", 25),
            ClipSpec("start_walk_left", 16),
            ClipSpec("start_walk_right", 16),
            ClipSpec("stop_walk_left", 16),
            ClipSpec("stop_walk_right", 15),
            ClipSpec("turn", 161),
            ClipSpec("walk", 33),
            ClipSpec("walk_head_down", 81))

        /**
         * Role 1 uses the same fourteen names with different frame counts.
         */
        private val altClips = arrayOf(
            ClipSpec("graze_left", 51),
            ClipSpec("graze_right", 51),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 31),
            ClipSpec("start_walk_head_down_right", 31),
            ClipSpec("stop_walk_head_down_left", 31),
            ClipSpec("stop_walk_head_down_right", 31),
            ClipSpec("start_walk_left", 15),
            ClipSpec("start_walk_right", 15),
            ClipSpec("stop_walk_left", 29),
            ClipSpec("stop_walk_right", 29),
            ClipSpec("turn", 283),
            ClipSpec("walk", 49),
            ClipSpec("walk_head_down", 101))

        /**
         * Returns null without an atlas, and a role other than 0 or 1 or any missing region throws
         * IllegalStateException.
         */
        fun createAnimations(role: Int, atlas: TextureAtlas?): MovieClipVectorSource? {

            atlas ?: return null

            val clips = mutableListOf<MovieClip>()

            for (clipDef in when(role) {
                0 -> getDefaultClips()
                1 -> getAltClips()
                else -> throw IllegalStateException("Unexpected role=$role")
            }) {

                val count = clipDef.frameCount
                val regions = mutableListOf<TextureRegion>()
                for (i in 0 until count) {
                    // For example, "walk" with 33 frames reads regions for indices 0 through 32,
                    // each formatted by CacheBuster after an underscore.
                    val regionName = clipDef.name + "_" + CacheBuster.formatNumber(i)
                    val textureRegion = atlas.getRegion(regionName) ?:
                        throw IllegalStateException("Required value was null.")
                    regions.add(textureRegion)
                }

                val array = regions.toTypedArray()

                val clip = MovieClip(array)
                clip.name = clipDef.name

                // scale relative to the texture's log2 size, when it is known
                val power2 = array[0].texture.variantIndex
                val scale = if (power2 != -1) ScreenDensity.calc(power2) / ScreenDensity.calc(1) else 1f

                // Role 0 offsets are halved and role 1 offsets quartered, so at scale 1 role 0
                // gives pivot (14.25, 28), and "turn" moves X to 19.75.
                when(role) {
                    0 -> {
                        clip.pivotX = 28.5f * scale * .5f
                        clip.pivotY = 56f * scale * .5f
                        if (clipDef.name == "turn") {
                            clip.pivotX +=  11f * scale * .5f
                        }
                    }
                    // At scale 1 this gives (14.75, 20), and "turn" moves it to (22.75, 19.5).
                    1 -> {
                        clip.pivotX = 59f * scale * .25f
                        clip.pivotY = 80f * scale * .25f
                        if (clipDef.name == "turn") {
                            clip.pivotX += 32f * scale * .25f
                            clip.pivotY -= 2f * scale * .25f
                        }
                    }
                }

                clips.add(clip)
            }

            return MovieClipVectorSource(clips.toTypedArray())

        }

        /**
         * This runs as the PhysicsActor constructor argument, before the actor exists, so it works
         * only from the clips.
         */
        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val trackStack = TrackStack(clips)
            trackStack.name = "horse_track_stack"
            trackStack.selectTrackByName("head_down")
            return trackStack
        }

        fun getAltClips(): Array<ClipSpec> = altClips

        fun createSource(role: Int, atlas: TextureAtlas?): MovieClipVectorSource? = createAnimations(role, atlas)

        fun getDefaultClips(): Array<ClipSpec> = defaultClips
    }
}
