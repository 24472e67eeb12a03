/*
 * Adjusts grandma's animation playback by overriding the speed, hand-track, rotation and
 * transition lookups for specific animation names, and passes every other name to the
 * AnimationActions base. The actions object is a single EventListeningScript, created with the
 * script and returned on every access. When track 0 starts the second home-out scene, that object
 * hooks the Spine entry so its events report direction sync back to the script.
 */
package grandma

import app.animation.AnimationData
import app.arena.AnimationAction
import app.arena.ScriptArenaActor
import home.scenes.HomeSceneLists.INSTANCE as HomeSceneLists
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimationActions

abstract class GrandmaBaseScript : AnimationActions {
    private val eventListener: GrandmaBaseScript.EventListeningScript = EventListeningScript(this)

    /**
     * The cast throws ClassCastException when the actor is not a GrandmaActor.
     */
    val grandma: GrandmaActor
        get() = actor as GrandmaActor

    constructor(id: String) : super(id) {
    }

    override val actions: EventListeningScript
        get() = eventListener

    override fun getAnimationSpeed(index: Int, name: String): Float {
        if ("walk/start" == name) {
            return 0.75f
        }

        return super.getAnimationSpeed(index, name)
    }

    override fun getHandTrack(baseAnim: String): String {
        if ("walk/end_left" == baseAnim) return "tracks/hand/end/hand_carry_left"

        if ("walk/end_right" == baseAnim) return "tracks/hand/end/hand_carry_right"

        return super.getHandTrack(baseAnim)
    }

    override fun getRotationAnim(walkAnim: String, rotate: Boolean): String? {
        // milk/end animations turn to rotation/0 only when rotating; otherwise they fall through
        // to the base lookup, unlike out-scene names, which return null.
        if (walkAnim.startsWith("milk/end") && rotate) return "rotation/0"

        if (walkAnim in HomeSceneLists.getOutSceneNames()) {
            if (rotate) return "rotation/0"

            return null
        }

        return super.getRotationAnim(walkAnim, rotate)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Index 1 of the out-scene names and both home-out carry tracks switch with no blend time.
        if (cur == HomeSceneLists.getOutSceneNames()[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") {
            return 0f
        }

        return super.getTransitionTime(cur, next)
    }

    /**
     * Listens to the second home-out animation on track 0 and calls
     * onDirectionSynced(false) on event type 2 or on its "flip" event.
     */
    inner class EventListeningScript : AnimationAction {
        override fun startAnimation(index: Int, data: AnimationData): SpineTrackEntry? {
            val entry = super.startAnimation(index, data)
            // The listener is attached only when the entry exists; event types other than 2 and 5
            // are ignored.
            if (index == 0 && data.name == HomeSceneLists.getOutSceneNames()[1] && entry != null) {
                entry.setListener { _, type, _, name2 ->
                    when (type) {
                        2 -> {
                            this@GrandmaBaseScript.onDirectionSynced(false)
                        }

                        5 -> {
                            if ("flip" == name2) {
                                this@GrandmaBaseScript.onDirectionSynced(false)
                            }
                        }
                    }
                }
            }
            return entry
        }

        constructor(script: ScriptArenaActor) : super(script) {
        }
    }
}
