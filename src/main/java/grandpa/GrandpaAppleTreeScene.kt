/*
 * Drives the grandpa character's apple-tree routine: planNextAction queues a season-dependent run
 * of kick, shake and apple commands, and each command plays a character animation while posing the
 * tree's spine object and an optional overlay sprite. ShakeMega2Action and TreeShakeAction share
 * one pattern. start stops horizontal motion, picks animation names through getTreeAnimation,
 * getTrackAnimation and getSecondaryAnimation, and hooks sounds to "snd" events. update eases the
 * actor onto tree node 8 until both animation tracks finish. The tree itself is a lazily built
 * TreeSkeleton that serves as the fixed go target.
 */
package grandpa

import app.random.RandomUtil
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.ArenaTarget
import app.arena.EventBus.Event
import app.arena.EventBus.Listener
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.Command
import script2.Script
import app.util.AdsState
import kotlin.math.exp
import rs.core.MpLogger
import rs.lib.mp.spine.SpineObject

class GrandpaAppleTreeScene() : GrandpaBase("grandpa_apple_tree"), Listener<Any> {

    /**
     * Character animation names indexed by action number: 0 kick, 1 shake, 2 and 3 mega shake, 4
     * juggle, 5 sky look, 6 collection, 7 eat. getTreeAnimation may swap in seasonal variants for
     * 0, 2 and 3, and getRotationAnim uses membership in this array.
     */
    private val treeAnimations = arrayOf(
        "tree/kick_tree",
        "tree/shake_apple_tree",
        "tree/shake_apple_tree_mega",
        "tree/shake_apple_tree_mega",
        "apple/juggle apples",
        "reaction/look_in_the_sky",
        "apple/collection",
        "apple/eat"
    )

    /**
     * Tree spine track names for action numbers 0 to 3. Callers only ever index 0 to 3, so "idle"
     * at index 4 is never read through getTrackAnimation.
     */
    private val treeTrackNames = arrayOf(
        "kick_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "idle"
    )

    companion object {
        // Navigation node that the actor is pulled towards during every update and that
        // TreeSkeleton snaps to.
        private const val TREE_NODE_ID = 8
    }

    /**
     * Plays action 3 in full, including the tree track and the seasonal overlay.
     * TreeShakeAction(3) plays only the character animation, because its tree part is gated by
     * actionIndex < 3.
     */
    inner class ShakeMega2Action : Command() {
        override fun getName(): String = "shakeMega2"

        override fun start() {
            // The 2D vector's y component is written into the 3D velocity's z, so ground-plane
            // motion is x/z.
            val velocity = scriptCommands.velocity
            val zero = Vec2(0f)
            velocity.x = zero.x
            velocity.z = zero.y
            val animationAction = actions.playAnimation(
                0,
                AnimationData(
                    getTreeAnimation(3),
                    isLoop = false,
                    mix = 0.1f
                )
            )
            // The listener is attached only if playAnimation returned an action, and only events
            // of type 5 named "snd" play the sound.
            animationAction?.setListener { _, eventType, _, eventName ->
                if (eventType == 5 && eventName == "snd") {
                    val sound = arenaActor.sound.loadSound("treeshake2.ogg")
                    arenaActor.sound.playSound(sound)
                }
            }

            // The tree spine follows the character's speed factor so that both tracks stay in step
            // and finish together for the idle check in update.
            val otherSpine = getSpineObject().setAnimation(0, getTrackAnimation(3), false, false)
            otherSpine.setTimeScale(AdsState.speedFactor)
            otherSpine.setListener { _, eventType, _, eventName ->
                if (eventType == 5 && eventName == "snd") {
                    val sound = arenaActor.sound.loadSound("kick2.ogg")
                    arenaActor.sound.playSound(sound)
                }
            }

            // The overlay sprite is shown and matched to the actor's scale only for seasons that
            // have a secondary animation. In other seasons it keeps its earlier state.
            val secondaryAnim = getSecondaryAnimation(3)
            if (secondaryAnim != null) {
                val spriteRoot = getTreeSprite()
                spriteRoot.isVisible = true
                spriteRoot.scale = actor.scale
                spriteRoot.spineObject.setAnimation(0, secondaryAnim, false, false)
            }
        }

        /**
         * Called each frame. It pulls the actor towards the node with frame-rate independent
         * easing, damps velocity, checks for completion and keeps the overlay sprite glued to the
         * actor.
         */
        override fun update(deltaTime: Float) {
            val node = navigation.getNode(TREE_NODE_ID)
            val nodePosition = node.getPosition()
            // ease the actor towards the tree node
            val targetX = nodePosition.x
            // The remaining gap shrinks by exp(-2·dt). For example, with worldX 10, target 0 and
            // dt 0.5, the factor is about 0.368, so worldX becomes about 3.68.
            actor.worldX = targetX + (actor.worldX - targetX) * exp(-deltaTime * 2f)
            val targetZ = nodePosition.y - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-deltaTime * 2f)
            val velocity = scriptCommands.velocity
            // Each frame keeps 70% of the velocity, so any leftover motion decays towards zero.
            scriptCommands.velocity = Vec3(velocity.x * 0.7f, velocity.y * 0.7f, velocity.z * 0.7f)

            // back to idle once both tracks have finished
            moveUntil(deltaTime) {
                val trackEntries = arenaActor.trackEntries
                val baseEntry = trackEntries[0]
                val mainEntry = getSpineObject().state.getCurrent(0)
                // Completion needs both the character's base track 0 and the tree's track 0 to be
                // absent or complete. The tree then loops "idle" and the block reports true; until
                // then it reports false.
                if ((baseEntry == null || baseEntry.isComplete) && (mainEntry == null || mainEntry.isComplete)) {
                    getSpineObject().setAnimation(0, "idle", true, false).setTimeScale(
                            AdsState.speedFactor)
                    true
                } else false
            }

            // The overlay sits one unit behind the actor in z, matching the tree's zOffset of -1.
            getTreeSprite().worldX = actor.worldX
            getTreeSprite().worldY = actor.worldY
            getTreeSprite().worldZ = actor.worldZ - 1f
        }
    }

    /**
     * Generic tree action selected by actionIndex into treeAnimations. Indices 0 to 3 play kick or
     * shake sounds, and only indices 0 to 2 also drive the tree track and overlay. Indices 4 to 7
     * play only the character animation.
     */
    inner class TreeShakeAction(private val actionIndex: Int) : Command() {

        override fun getName(): String = "action($actionIndex)"

        override fun start() {
            val velocity = scriptCommands.velocity
            val zero = Vec2(0f)
            velocity.x = zero.x
            velocity.z = zero.y
            val animationAction = actions.playAnimation(
                0,
                AnimationData(
                    getTreeAnimation(actionIndex),
                    isLoop = false,
                    mix = 0.1f
                )
            )
            // The sound depends on the index: 0 kick, 1 treeshake, 2 and 3 treeshake2. Other
            // indices get no character sound listener.
            when (actionIndex) {
                0 -> {
                    animationAction?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            val sound = arenaActor.sound.loadSound("kick.ogg")
                            arenaActor.sound.playSound(sound)
                        }
                    }
                }

                1 -> {
                    animationAction?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            val sound = arenaActor.sound.loadSound("treeshake.ogg")
                            arenaActor.sound.playSound(sound)
                        }
                    }
                }

                2, 3 -> {
                    animationAction?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            val sound = arenaActor.sound.loadSound("treeshake2.ogg")
                            arenaActor.sound.playSound(sound)
                        }
                    }
                }
            }
            // This guard keeps getTrackAnimation inside treeTrackNames and limits the overlay to
            // kick and shake actions.
            if (actionIndex < 3) {
                val otherSpine = getSpineObject().setAnimation(0, getTrackAnimation(actionIndex), false, false)
                otherSpine.setTimeScale(AdsState.speedFactor)
                otherSpine.setListener { _, eventType, _, eventName ->
                    if (eventType == 5 && eventName == "snd") {
                        val sound = arenaActor.sound.loadSound("kick2.ogg")
                        arenaActor.sound.playSound(sound)
                    }
                }

                val secondaryAnim = getSecondaryAnimation(actionIndex)
                if (secondaryAnim != null) {
                    val spriteRoot = getTreeSprite()
                    spriteRoot.isVisible = true
                    spriteRoot.scale = actor.scale
                    spriteRoot.spineObject.setAnimation(0, secondaryAnim, false, false)
                }
            }
        }

        /**
         * Same easing, damping, completion and overlay steps as ShakeMega2Action.update.
         */
        override fun update(deltaTime: Float) {
            val node = navigation.getNode(TREE_NODE_ID)
            val nodePosition = node.getPosition()
            // ease the actor towards the tree node
            val targetX = nodePosition.x
            actor.worldX = targetX + (actor.worldX - targetX) * exp(-deltaTime * 2f)
            val targetZ = nodePosition.y - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-deltaTime * 2f)
            val velocity = scriptCommands.velocity
            scriptCommands.velocity = Vec3(velocity.x * 0.7f, velocity.y * 0.7f, velocity.z * 0.7f)

            // back to idle once both tracks have finished
            moveUntil(deltaTime) {
                val trackEntries = arenaActor.trackEntries
                val baseEntry = trackEntries[0]
                val mainEntry = getSpineObject().state.getCurrent(0)
                if ((baseEntry == null || baseEntry.isComplete) && (mainEntry == null || mainEntry.isComplete)) {
                    getSpineObject().setAnimation(0, "idle", true, false).setTimeScale(
                            AdsState.speedFactor)
                    true
                } else false
            }

            getTreeSprite().worldX = actor.worldX
            getTreeSprite().worldY = actor.worldY
            getTreeSprite().worldZ = actor.worldZ - 1f
        }

    }

    /**
     * Fixed target representing the tree: snapped to node 8, pushed back one unit in z and facing
     * direction 1.
     */
    private inner class TreeSkeleton() : ArenaTarget() {
        init {
            setNodeId(TREE_NODE_ID)
            snapped = true
            zOffset = -1f
            setDirection(1)
        }

        /**
         * The tree's default script is this scene itself.
         */
        override fun createDefault(): Script {
            return this@GrandpaAppleTreeScene
        }
    }

    /**
     * Built on first access through goTarget, so one instance is reused for every request.
     */
    private val skeletonObj by lazy { TreeSkeleton() }

    /**
     * Winter replaces kick and both mega shakes, and autumn replaces only the mega shakes. For
     * example, index 3 gives "tree/shake_autumn_tree_mega2" in autumn but
     * "tree/shake_apple_tree_mega" in summer. Any other index reads the array directly.
     */
    private fun getTreeAnimation(index: Int): String {
        when (index) {
            0 -> {
                if (getSeason() == "winter") return "tree/kick_winter_tree"
                return treeAnimations[index]
            }

            2 -> {
                if (getSeason() == "winter")
                    return "tree/shake_winter_tree_mega"
                if (getSeason() == "autumn") {
                    return "tree/shake_autumn_tree_mega"
                }
                return treeAnimations[index]
            }

            3 -> {
                if (getSeason() == "winter")
                    return "tree/shake_winter_tree_mega"
                if (getSeason() == "autumn") {
                    return "tree/shake_autumn_tree_mega2"
                }
                return treeAnimations[index]
            }
        }
        return treeAnimations[index]
    }

    /**
     * Returns an overlay animation only for winter (indices 0 to 3) or autumn (indices 2 and 3).
     * Every other season or index gives null, which leaves the overlay untouched.
     */
    private fun getSecondaryAnimation(index: Int): String? {
        when (index) {
            0 -> {
                if (getSeason() == "winter") return "kick_winter_tree"
            }

            1 -> {

                if (getSeason() == "winter")
                    return "kick_winter_tree"
            }

            2 -> {
                if (getSeason() == "winter")
                    return "shake_winter_tree_mega"
                if (getSeason() == "autumn") {
                    return "shake_autumn_tree_mega"
                }
            }

            3 -> {
                if (getSeason() == "autumn") {
                    return "shake_autumn_tree_mega2"
                }
                if (getSeason() == "winter")
                    return "shake_winter_tree_mega"
            }
        }
        return null
    }

    private fun getTrackAnimation(index: Int): String {
        return treeTrackNames[index]
    }

    /**
     * Returns the tree spine that plays the track names and "idle", distinct from the overlay
     * sprite.
     */
    @JvmName("getTreeSpineObject") // the script's own spineObject getter has the JVM name getSpineObject
    private fun getSpineObject(): SpineObject {
        return getSpineRoot().spineObject2
    }


    /**
     * Overlay actor that receives the secondary animation and follows the actor's position.
     */
    private fun getTreeSprite(): SpineActor {
        return villageArena.orchard.treeObjects
    }

    private fun getSpineRoot(): SpineActor {
        return villageArena.orchard.tree
    }

    private val appleSeasons = listOf("summer")

    /**
     * Always reports the tree skeleton. Assignments are ignored.
     */
    override var goTarget: ArenaTarget?
        get() = skeletonObj
        set(value) {}

    override fun nextAction() {
        startActivity()
    }

    fun onShakeEvent(e: Event) {

    }

    override fun onStart() {
        eventBus.subscribe("tree_shake", this)
        eventBus.unsubscribeAll(this)
    }

    /**
     * Any payload that is not an Event throws ClassCastException at the cast.
     */
    override fun onEvent(e: Any) {
        this.onShakeEvent(e as Event)
    }

    /**
     * Builds the queue in order: optional extra steps, then a common kick run, then a
     * season-specific tail, and finally a sticky "tree_shake" event.
     */
    override fun planNextAction() {

        // When this flag is set, a mega shake, mega shake and kick are queued before the normal
        // plan.
        if (MpLogger.rd) {
            add(ShakeMega2Action())
            add(TreeShakeAction(2))
            add(TreeShakeAction(0))
        }

        // The loop is inclusive, so it runs randomAction + 1 times. For example, 2 gives three
        // kicks, each possibly followed by a sky look (action 5).
        val randomAction = RandomUtil.randomInt(1, 3)
        for (i in 0..randomAction) {
            add(TreeShakeAction(0))
            if (random.nextBoolean())
                add(TreeShakeAction(5))
        }
        // Winter hides both apple slots, then shakes one or more times and ends with a mega shake.
        // Spring and "naked" only hide the apples.
        if (spineRoot.context.season.id == "winter") {
            getSpineObject().setSlotAlpha("apple_1", 0f)
            getSpineObject().setSlotAlpha("apple_2", 0f)
            val randomAction = RandomUtil.randomInt(1, 3)
            for (i in 0..randomAction) {
                add(TreeShakeAction(1))
            }
            add(TreeShakeAction(2))
        } else if (listOf("spring", "naked").contains(getSeason())) {
            getSpineObject().setSlotAlpha("apple_1", 0f)
            getSpineObject().setSlotAlpha("apple_2", 0f)
        } else {
            // Other seasons queue randomAction + 1 random picks among kick, shake and mega shake.
            // For example, 4 gives five picks.
            val randomAction = RandomUtil.randomInt(3, 6)
            for (i in 0..randomAction) {
                var action = random.nextInt(3)
                // Kicks are kept only in apple seasons. Elsewhere they become shakes, so kicks
                // appear only in summer.
                if (action == 0 && !appleSeasons.contains(getSeason())) {
                    action = 1
                }
                when (action) {
                    0 -> add(TreeShakeAction(0))
                    1 -> add(TreeShakeAction(1))
                    2 -> add(ShakeMega2Action())
                }
            }
            // In summer the routine ends with collecting apples, then either juggling (4) or
            // eating (7), each chosen with equal odds.
            if (appleSeasons.contains(getSeason())) {
                add(TreeShakeAction(6))
                if (random.nextBoolean())
                    add(TreeShakeAction(4))
                else
                    add(TreeShakeAction(7))
            }
        }
        // Sticky, so subscribers that register later can still receive it.
        eventBus.dispatch(Event("tree_shake", this, sticky = true))
    }

    /**
     * Tree animations get "rotation/0" only when turning right and no rotation when turning left.
     * Every other walk animation uses the base rule.
     */
    override fun getRotationAnim(walkAnim: String, isTurnRight: Boolean): String? {
        if (walkAnim in treeAnimations) {
            if (isTurnRight) {
                return "rotation/0"
            }
            return null
        }
        return super.getRotationAnim(walkAnim, isTurnRight)
    }

    /**
     * Switching into the mega shake or eating cuts over immediately with no blend time.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "tree/shake_apple_tree_mega") {
            return 0.0f
        } else if (next == "apple/eat") {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }
}
