/*
 * Runs grandpa's trip to fetch water from the well. onEnter queues the route to node 33 (or places
 * him there when flag 1 is set), then TakeWaterAction, a walk to node 2, an idle, a disabled
 * home-in action and a finish. TakeWaterAction keeps the well's spine animation in step with
 * grandpa's track and switches bucketCount from empty to full when his animation completes, which
 * changes the walk animation. A step listener added in onEnter and removed in onLeave plays a
 * bucket sound on each step.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.RouteToNodeAction
import app.arena.FinishTask
import app.geometry.Vec2
import app.arena.AnimationAction
import app.random.RandomUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.animation.SpineActor
import app.cache.NameHasher
import app.physics2.Command

class GrandpaWell : GrandpaBase("grandpa_well") {

    private val wellEnabled = true
    // the buckets the walk shows (1: empty, to the well; full once the water is taken) and the idle offset (kept only)
    private var bucketCount = 1
    private var idleOffset = 0f
    /**
     * Looked up on every access; the cast fails if the well child is missing or is not a
     * SpineActor.
     */
    private val spineActor: SpineActor
        get() = villageArena.getContainer().getChildByNameOrNullRecursive("well") as SpineActor

    /**
     * Only the walk is replaced. Mirrored with position under 20, it uses the bucket walk that
     * matches bucketCount. Mirrored at 20 or more, it uses diagonal_walk_45, and unmirrored walks
     * use diagonal_walk_from_45. For example, position 10 mirrored after the water is taken gives
     * well/walk_full_bucket.
     */
    override fun getAnimationName(position: Float, isMirror: Boolean): String {
        val scriptId = arenaActor.currentBaseAnimation

        if (scriptId == "walk") {
            return if (isMirror) {
                if (position < 20f) {
                    if (bucketCount == 1) {
                        "well/walk_empty_bucket"
                    } else {
                        "well/walk_full_bucket"
                    }
                } else {
                    "well/diagonal_walk_45"
                }
            } else {
                "well/diagonal_walk_from_45"
            }
        }
        return super.getAnimationName(position, isMirror)
    }

    override fun onLeave() {
        human.events.removeListener(::onStepStart)
    }

    override fun onEnter() {
        idleOffset = 0f
        if (hasFlag(1)) {
            direction = 1
            placeAt(33)
        } else {
            direction = 1
            val route = RouteToNodeAction(33)
            route.setExact(true)
            route.setAlt(false)
            addAction(route)
        }
        addAction(TakeWaterAction())
        addAction(RouteToNodeAction(2))
        addAction(IdleAction())
        val home = GrandpaActor.HomeInAction(grandpa)
        home.isEnabled = false
        home.pendingAnim = Pair("well/home_in_45", "open_home_in_well")
        addAction(home)
        addAction(FinishTask())
        human.events.addListener(::onStepStart)
    }

    private fun onStepStart(count: Int) {
        // Counts 0 and 1 both map to index 0, and count 2 maps to 1; an index past the end of
        // bucketSounds throws.
        val index = if (count == 0) 0 else count - 1

        val sound: String = bucketSounds[index]
        val soundName = "$sound.ogg"
        // Step sounds play at 0.1 volume, quieter than the 0.2 used when the buckets are put down.
        arenaActor.sound.loadSound(soundName, volume = 0.1f)
    }

    /**
     * Only slot 1 is accepted, and direction is set to 1 even when the call then throws.
     */
    override fun getAnimForSlot(v: Int): Pair<String, String> {
        direction = 1
        if (v != 1) {
            throw IllegalArgumentException("Failed requirement.")
        } else {
            return Pair<String, String>("well/home_out", "open_home_out")
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // The home-out animation starts with no blend, and home_in_45 uses a 0.25 blend; other
        // pairs use the default time.
        if (next.contains("home_out")) {
            return 0f
        }
        if (next.contains("home_in_45")) return 0.25f
        return super.getTransitionTime(cur, next)
    }

    inner class TakeWaterAction : Command() {
        private val actionName = "takeWater"

        override fun onStart() {
            // checkNotNull throws if no track entry is returned. The listener receives grandpa's
            // spine events, while the well starts its own animation on track 0.
            checkNotNull(this@GrandpaWell.actions.playAnimation(0, "well/take_water2", false)).setListener(::handleSpineEvent)
            spineActor.spineObject.setAnimation(0, "animation2", false, false)
            // Copies zeros from a zero Vec2 into velocity components 0 and 2.
            val position = this@GrandpaWell.scriptCommands.velocity
            val v = Vec2(0f)
            position.data[0] = v.data[0]
            position.data[2] = v.data[1]
        }

        override fun update(dt: Float) {
            val grandpaTrack = this@GrandpaWell.arenaActor.trackEntries[0]
            val wellState = spineActor.spineObject.state
            val wellEntry = wellState.getCurrent(0)

            // Synchronize the progress of the well with the grandpaTrack animation
            if (grandpaTrack != null && wellEntry != null) {
                wellEntry.setTrackTime(grandpaTrack.trackTime)
            }

            // Keep running while grandpaTrack exists and is not complete yet
            if (grandpaTrack != null && !grandpaTrack.isComplete) return

            // Reached once grandpa's track is gone or complete: from here the walk shows the full
            // bucket.
            bucketCount = 2
            finish()
        }


        override fun getName(): String {
            return this.actionName
        }

        private fun handleSpineEvent(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, name: String) {
            // Only events from track 5 trigger sounds.
            if (track == 5) {
                when (name) {
                    "put_buckets" -> {
                        val sound = RandomUtil.pickRequired(bucketSounds)
                        arenaActor.sound.loadSound("$sound.ogg", volume = 0.2f)
                    }

                    "pour_water" -> {
                        arenaActor.sound.loadSound("well_fill.ogg", volume = 0.5f)
                    }

                    "rotate_well_handle" -> {
                        arenaActor.sound.loadSound("well_rotate.ogg")
                    }
                }
            }
        }
    }

    companion object {
        private val bucketSounds: Array<String> = NameHasher.names("well_bucket_", 2, 1)
    }


}
