package actor.actions

import app.animation.AnimationData
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.Command
import app.util.DirectionUtil
import kotlin.math.abs

/**
 * Z-axis transition action for Spine-based characters.
 *
 * Plays an animation on the first track and moves the actor in the scene by the
 * displacement of [boneName] while the animation plays.
 *
 * - Bone mode (default): the target point is (x=0, y=[zOffset])
 * - Static mode: [zOffset] is derived from the bone position at the end of the
 *   animation, and the actor position is corrected iteratively every frame
 *
 * The action completes when the animation ends.
 *
 * @param animName animation to play (in a single track)
 * @param boneName bone whose displacement moves the actor
 * @param zOffset Z-axis offset where the bone should end up (scene Z)
 * @param flip if true, mirrors the actor direction when finished
 * @param staticMode derives the target Z from the bone's final position
 */
open class ZTransition(
    var animName: String,
    private val boneName: String,
    private var zOffset: Float,
    private val flip: Boolean = false,
    private val staticMode: Boolean = false
) : Command() {

    /**
     * Creates a transition in static mode.
     *
     * @param animName animation to play (in a single track)
     * @param boneName bone whose displacement moves the actor
     * @param flip if true, mirrors the actor direction when finished
     */
    constructor(
        animName: String,
        boneName: String,
        flip: Boolean
    ) : this(animName, boneName, 0f, flip, staticMode = true)

    /** Scale from bone displacement to scene units. */
    private var ratio: Float = 0f

    /** Starting world position: (x, z0) in scene coordinates. */
    private var startPos: Vec2 = Vec2()

    /** Bone's world position in the skeleton, captured after each update. */
    private var boneOffset: Vec2 = Vec2()

    /** Navigation node index for the target point, or -1 if using [zOffset]. */
    private var nodeIndex: Int = -1

    /** Facing sign used for mirroring during root-bone movement (-1 or 1). */
    private var facingSign: Float = 1f

    override fun start() {
        require(script.arenaActor.isSpawned) { "Actor ${script.arenaActor.name} is not spawned" }
        require(script.spineObject.state.hasAnimation(animName)) {
            "Actor ${script.arenaActor.name} has no animation $animName"
        }
        script.arenaActor.isVisible = true
        // Track 0 is the only track used; doUpdate reads its entry to detect completion.
        val entry = checkNotNull(script.actions.setAnimation(0, AnimationData(animName)))

        startPos = script.arenaActor.getWorldPositionXZ()

        // Start position projected onto the image
        val p1 = script.toImageSpace(startPos)

        if (staticMode) {
            // In static mode the bone position at the end of the track replaces the zOffset passed
            // in.
            val b3 = script.spineObject.getBonePosition(boneName, entry.trackDuration)
            // t is the inverse body scale, undoing the body scale applied to the bone offset.
            val t = script.arenaActor.scale.let { 1 / it }
            val a = script.arenaActor

            // X is mirrored by the direction sign so the bone offset matches the actor facing.
            val f = b3.scale(a.scale)
                .componentMultiply(Vec2(DirectionUtil.getSignOf(a.direction).toFloat(), 1f))
                .scale(t)

            val p2 = Vec3(startPos.x - f.x, f.y, startPos.y)
            val p3 = script.projectToImageSpace(p2)
            val p4Vec3 = script.toWorldSpace(p3)
            // Only the Z of the world point is kept as the target zOffset.
            zOffset = p4Vec3.z
        }

        // Target point (from the navigation node or the Z offset) projected onto the image
        val em = if (nodeIndex == -1) Vec2(0f, zOffset) else script.arenaActor.navigation.getNode(nodeIndex).getPosition()
        val p2 = script.toImageSpace(em)

        // Bone position at end of animation -> velocity ratio
        val b = script.spineObject.getBonePosition(boneName, entry.trackDuration)
        // The ratio below divides by b.y, so a bone with no vertical end displacement is rejected.
        check(abs(b.y) > 1e-6f) { "inspect the \"$boneName\" bone position: $b" }

        // Both image points are mapped back at the body's current world Z, so only their Y
        // difference is compared.
        val p0h = script.toWorldSpaceAtZ(p1, script.arenaActor.worldZ).y
        val p1h = script.toWorldSpaceAtZ(p2, script.arenaActor.worldZ).y
        // ratio maps bone Y units to scene height; a 20 unit height change over a bone Y of 40 at
        // body scale 1 gives 0.5.
        ratio = (p1h - p0h) / (script.arenaActor.scale * b.y)
        // This check fails when the ratio is infinite or NaN.
        check(abs(ratio) <= Float.MAX_VALUE)

        facingSign = -DirectionUtil.getSignOf(script.arenaActor.mcDirection).toFloat()

        // Before each skeleton update the root is reset to its facing scale and origin, undoing
        // the offset set after the previous update.
        script.spineObject.onPreUpdate.add { _ ->
            // Reset the root bone before the skeleton updates
            val root = checkNotNull(script.spineObject.skeleton.findBone("root"))
            root.setScaleX(facingSign)
            root.setScaleY(1f)
            script.spineObject.setBonePosition("root", Vec2())
        }
        script.spineObject.onPostUpdate.add { _ ->
            val bone = checkNotNull(script.spineObject.skeleton.findBone(boneName))
            // Root scale and offset are divided by the bone scale to undo it when pinning the
            // tracked bone.
            val invScale = 1f / bone.scale
            boneOffset = Vec2(bone.worldX, bone.worldY)
            val root = checkNotNull(script.spineObject.skeleton.findBone("root"))
            root.setScaleX(facingSign * invScale)
            root.setScaleY(invScale)
            // Moving the root by the negated bone offset keeps the tracked bone at the skeleton
            // origin, while the actor moves in the world instead.
            script.spineObject.setBonePosition("root", (-boneOffset).scale(invScale))
        }
    }

    override fun update(f: Float) {
        val entry = checkNotNull(script.arenaActor.getTrackEntries()[0])
        // Completion is read from track 0 as set in doStart.
        if (entry.isComplete) {
            // Animation ended: finish and optionally mirror direction
            entry.stop()
            if (flip) {
                script.direction2 = DirectionUtil.mirrorDirection(script.direction2)
                // After a flip the velocity is cleared and then set along the new direction,
                // divided by the time scale.
                script.scriptCommands.velocity = Vec3(0f)
                script.scriptCommands.velocity.x =
                    script.scriptCommands.speedScale * DirectionUtil.getSignOf(script.direction2) / script.timeScale
            }

            finish()
            return
        }

        // Bone displacement converted to scene units
        val b = boneOffset.scale(script.arenaActor.scale).componentMultiply(
            Vec2(
                DirectionUtil.getSignOf(script.arenaActor.direction).toFloat(), 1f)
        ).scale(ratio)

        if (staticMode) {
            val startPosVec3 = Vec3(startPos.x - b.x * facingSign, b.y, startPos.y)
            // Correct the position repeatedly so the result converges on the start position
            repeat(16) {
                // Apply world position
                val p = script.projectToImageSpace(startPosVec3)
                script.arenaActor.setWorldPosition(script.toWorldSpace(p))

                // Inverse of the placement step: this rebuilds the point the bone offset should
                // map back to.
                val p1Vec3 = Vec3(script.arenaActor.worldX + b.x * facingSign, -b.y, script.arenaActor.worldZ)
                val p1 = script.projectToImageSpace(p1Vec3)
                val p2Vec3 = script.toWorldSpace(p1)

                val p2 = Vec2(p2Vec3.x, p2Vec3.z) - startPos
                startPosVec3.x -= p2.x
                startPosVec3.z -= p2.y
            }
        } else {
            // Place the actor from the bone displacement
            val startPosVec3 = Vec3(startPos.x - b.x * facingSign, b.y, startPos.y)
            val p = script.projectToImageSpace(startPosVec3)
            script.arenaActor.setWorldPosition(script.toWorldSpace(p))
        }
    }

    override fun onFinish() {
        // The pre-update listener is dispatched once more so the root bone is left reset, and only
        // while the actor still exists.
        if (!script.arenaActor.isDisposed) {
            // Run the pre-update listener once more so the root bone is reset
            script.spineObject.onPreUpdate.dispatch(script.spineObject)
        }

        // All pre-update and post-update listeners are removed, not only the two added in doStart.
        script.spineObject.onPostUpdate.removeAll()

        script.spineObject.onPreUpdate.removeAll()
        super.onFinish()
    }

    override fun getName(): String {
        return if (nodeIndex == -1) {
            if (staticMode) {
                "zTransition($animName, bone=$boneName, staticMode=true, flip=$flip)"
            } else return "zTransition($animName, bone=$boneName, z=$zOffset, flip=$flip)"
        } else "zTransition($animName, bone=$boneName, node=$nodeIndex, flip=$flip)"
    }

    companion object
}
