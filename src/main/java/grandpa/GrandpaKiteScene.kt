/*
 * Flies a kite for the grandpa character, with a physics rope from the hand point "object_l" to
 * the kite's lower vertex and two free tail ropes hanging from that vertex. createChildren builds
 * the kite, main rope and tail actors hidden, then loads their textures asynchronously. setupScene
 * shows the kite and queues UnrollState, which builds the physics ropes and grows their joint
 * lengths. buildScripts queues RollUpState, which shrinks them back and then eases the kite onto
 * "center_obj". onUpdate drives wind, pins the rope and applies torque while ropes exist, or parks
 * the kite at "center_obj" while they do not.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.RouteToNodeAction
import actor.actions.WalkAction
import app.arena.FinishTask
import app.color.ColorVectors
import app.geometry.BezierMath
import app.geometry.Vec2
import app.physics2.Command
import app.util.DirectionUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderBatch as Convex
import rs.lib.mp.pixi.SplineStroke as Path
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import spine.bridge.SpineNativeProvider
import village.AnimationActions
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class GrandpaKiteScene: GrandpaBase("grandpa_kite") {
    /**
     * Guards buildRopes against running twice and tells onUpdate and RollUpState whether physics
     * ropes exist; releaseRopes clears it.
     */
    private var ropesBuilt = false
    /**
     * Elapsed time of the current UnrollState or RollUpState; both states share it and reset it in
     * onStart.
     */
    private var stateTime = 0f
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Joint ids returned by addRopeShape, passed to the physics world as Long when their length
     * factor is scaled.
     */
    private val joints = ArrayList<Number>()

    /**
     * Attaches physics to the prepared actors: a convex body for the kite, then each rope is laid
     * out, turned into a rope shape and ball-jointed to kite vertex points[2]. It reads point
     * arrays filled in createChildren, so that must run first.
     */
    private fun buildRopes() {
        if (ropesBuilt) return
        ropesBuilt = true

        val kiteBatch = kiteActor.content as Convex

        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)


        val player = arenaActor
        // The kite's world vertex below adds kiteBatch.points[2], turned from the actor's radian
        // rotation into degrees for rotateDegrees.
        val anchor = player.findPoint("object_l")

        // Мировая позиция вершины points[2] воздушного змея
        val kitePos = kiteActor.getWorldPositionXY()
            .plus(kiteBatch.points[2].rotateDegrees(kiteActor.rotation * 180f / PI.toFloat()))

        val rope = ropeActor.content as Path

        // Верёвка натянута от anchor до вершины змея
        for (i in 0 until 15) {
            // Spreads the 15 rope points evenly from anchor (i = 0) to kitePos (i = 14); i = 7
            // gives t = 0.5, the midpoint. This relies on the 15 points set as ropeVertCount.
            val t = i / 14f
            rope.points[i] = anchor.plus(kitePos.minus(anchor).scale(t))
        }

        ropeActor.isVisible = true
        // Collects the new joint ids so UnrollState and RollUpState can scale their lengths.
        joints.addAll(
            ropeActor.addRopeShape(
                rope.thickness,
                0.1f,
                Vec2(0f, 10f),
                0f,
                true,
                true
            )
        )

        // Joins the last rope point (index 14) to the kite's points[2], so the rope's far end
        // moves with the kite.
        kiteActor.addJointBall(ropeActor, 0, 14,
            kiteBatch.points[2], Vec2(0f, 0f))

        // Свободные верёвки собраны в вершине змея и крепятся к ней первой точкой
        val rope1 = freeRopeActor1.content as Path

        // Every tail point starts at the kite vertex, and the joint below fixes point 0 there.
        rope1.points.fill(kitePos)
        freeRopeActor1.isVisible = true
        joints.addAll(
            freeRopeActor1.addRopeShape(
                rope.thickness * 2,
                0.1f,
                Vec2(0f, 18f),
                1.3f,
                true
            )
        )
        kiteActor.addJointBall(freeRopeActor1, 0, 0,
            kiteBatch.points[2], Vec2(0f))

        val rope2 = freeRopeActor2.content as Path
        rope2.points.fill(kitePos)
        freeRopeActor2.isVisible = true
        joints.addAll(
            freeRopeActor2.addRopeShape(
                rope.thickness * 2,
                0.1f,
                Vec2(0f, 12f),
                1.3f,
                true
            )
        )
        kiteActor.addJointBall(freeRopeActor2, 0, 0,
            kiteBatch.points[2], Vec2(0f))

    }

    /**
     * Removes the physics shapes of all four actors and hides the three ropes while the kite stays
     * visible; resetting ropesBuilt returns onUpdate to parking the kite at "center_obj".
     */
    private fun releaseRopes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        ropesBuilt = false
    }

    /**
     * Sets the same length factor on every stored joint; UnrollState passes 0 to 1 and RollUpState
     * passes 1 to 0.
     */
    private fun applyJointLengths(factor: Float) {
        val physicsWorld = SpineNativeProvider.getNative().physics
        joints.forEach { joint ->
            physicsWorld.setJointLengthFactor(joint.toLong(), factor)
        }
    }

    override fun buildScripts() {
        // At a distance above 18 the grandpa walks to node 2, rolls the kite up, idles, plays one
        // non-repeating animation and finishes; otherwise he runs via nodes 9 and 3 with the kite
        // still flying.
        if (distance > 18f) {
            add(WalkAction("walk"))
            add(RouteToNodeAction(2))
            add(RollUpState())
            add(IdleAction())
            add(createAnimationBuilder().apply {
                setRepeat(false)
            })
            add(FinishTask())
        } else {
            add(WalkAction("run"))
            add(RouteToNodeAction(9))
            add(RouteToNodeAction(3))
        }
    }



    /**
     * Creates every actor hidden as a child of characterActor and records it in actors, so
     * onUpdate can copy colour to it and onDispose can free it.
     */
    override fun createChildren() {
        super.createChildren()

        // A rhombus whose lower vertex points[2] is where every rope attaches.
        val points = arrayOf(
            Vec2(0f, -33f),
            Vec2(22f, 0f),
            Vec2(0f, 60f),
            Vec2(-22f, 0f)
        )

        // texturePoints give each vertex's position in the texture in the range 0 to 1, in the
        // same order as points.
        val batch = Convex().apply {
            color = 0xffffff
            this.points = points
            texturePoints = arrayOf(
                Vec2(0.5f, 0f),
                Vec2(1f, 0.3548387f),
                Vec2(0.5f, 1f),
                Vec2(0f, 0.3548387f)
            )
        }
        kiteActor = LandscapeActor(landscapeView, batch).also {
            characterActor.addChild(it)
            actors.add(it)

            it.isVisible = false
            it.coordinateSpace = DisplayObject.COORDINATE_SPACE_PARENT
            it.worldX = characterActor.worldX
            // Places the kite so its lower vertex sits at y = -300: -300 - 60 = -360 for the
            // actor, plus 60 for the vertex.
            it.worldY = -300f - batch.points[2].components[1]
            it.worldZ = characterActor.worldZ
            it.rotation = 0f
        }
        val ropeVertCount = 15
        // Initial main rope: 15 points stacked 20 apart above a point 50 above the character,
        // spanning 280; buildRopes overwrites them.
        val ropeWorldPts = ArrayList<Vec2>().apply {
            val anchorX = characterActor.worldX
            val anchorY = characterActor.worldY - 50
            repeat(ropeVertCount) { i ->
                add(Vec2(anchorX, anchorY - i * 20f))
            }
        }
        ropeActor = LandscapeActor(landscapeView, Path(
            landscapeView.getTransition(),
            spineRoot.getContainer())
            .apply {
                color = 0xffffff
                thickness = 1f
                subdivisions = 4
                this.points = ropeWorldPts.toTypedArray()
            }).also {
            characterActor.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = DisplayObject.COORDINATE_SPACE_PARENT
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = characterActor.worldZ
        }
        // rope
        val pointCount2_1 = 8
        // Kite vertex position in world space, reused as the top of the first tail.
        val kiteTopWorldY1 = kiteActor.worldY + batch.points[2].components[1]
        val kiteTopWorldX1 = kiteActor.worldX + batch.points[2].components[0]
        // Eight points 36 apart, so the first tail spans 252; the second uses 24 apart, spanning
        // 168.
        val vWorldPts2_1 = ArrayList<Vec2>().apply {
            repeat(pointCount2_1) { i ->
                add(Vec2(kiteTopWorldX1, kiteTopWorldY1 + i * 36f))
            }
        }
        val freeRope1 = Path(
            landscapeView.getTransition(),
            spineRoot.getContainer(),
            true)
        .apply {
            color = 0xffffff
            thickness = 4f
            subdivisions = 4
            this.points = vWorldPts2_1.toTypedArray()
        }
        freeRopeActor1 = LandscapeActor(landscapeView, freeRope1).also {
            characterActor.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = DisplayObject.COORDINATE_SPACE_PARENT
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = characterActor.worldZ
        }
        // rope
        val pointCount2_2 = 8
        val kiteTopWorldY2 = kiteActor.worldY + batch.points[2].components[1]
        val kiteTopWorldX2 = kiteActor.worldX + batch.points[2].components[0]
        val vWorldPts2_2 = ArrayList<Vec2>().apply {
            repeat(pointCount2_2) { i ->
                add(Vec2(kiteTopWorldX2, kiteTopWorldY2 + i * 24f))
            }
        }
        val freeRope2 = Path(
            landscapeView.getTransition(),
            spineRoot.getContainer(),
            true)
        .apply {
            color = 0xffffff
            thickness = 4f
            subdivisions = 4
            this.points = vWorldPts2_2.toTypedArray()
        }
        freeRopeActor2 = LandscapeActor(landscapeView, freeRope2).also {
            characterActor.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = DisplayObject.COORDINATE_SPACE_PARENT
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = characterActor.worldZ
        }

        val renderer = landscapeView.context.renderer
        val atlasPrefix = renderContext.assetsPath() + "/kite"
        val diskLoad = SpriteTreeDiskLoadTask(renderer, atlasPrefix, 4)
        // Textures are set only once loading finishes, so the kite and tails draw untextured until
        // then; checkNotNull fails if the task finishes without a sprite tree.
        diskLoad.onFinishSignal.once {
            val spriteTree = checkNotNull(diskLoad.spriteTree)
            batch.texture = spriteTree.findTexture("rhomb_classic")
            freeRope1.texture = spriteTree.findTexture("rope1")
            freeRope2.texture = spriteTree.findTexture("rope2")
        }
        diskLoad.start()
    }

    /**
     * Disposes every actor created in createChildren and drops the joint ids before releasing the
     * render context.
     */
    override fun onDispose() {
        super.onDispose()
        joints.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
        renderContext.release()
    }

    override fun setupScene() {
        // With flag 1 the grandpa faces direction 2 and the kite appears at once; otherwise idle
        // and stand animations frame the kite appearing.
        if (hasFlag(1)){
            direction = 2
            add(ShowKiteState())
        }  else {
            add(IdleAction())
            add(AnimationActions.Idle())
            add(ShowKiteState())
            add(AnimationActions.Stand())
        }

        // Unrolling always follows, whichever branch ran.
        add(ActionEvent(1))
        add(UnrollState())

    }

    /**
     * Runs every frame; while ropes exist the physics world takes over, otherwise the kite is
     * placed by hand.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)


        if (ropesBuilt) {
            val windStrength = renderContext.getContext().windSpeed()
            val physicsWorld = SpineNativeProvider.getNative().physics
            // Wind is only horizontal, scaled by 50 from the context's wind speed.
            physicsWorld.setWind(checkNotNull(kiteActor.stage).getWorldTime(), windStrength * 50f, 0f)

            // Первое тело верёвки следует за точкой "object_l"
            val grandpaBase = arenaActor.findPoint("object_l")
            // Pins the rope's first body to the hand point each frame so the rope follows the
            // grandpa's animation.
            physicsWorld.setBodyPosition(ropeActor.physicsBody[0].toLong(), grandpaBase.components[0], grandpaBase.components[1])
            // Крутящий момент из угла поворота змея, приведённого к [-PI, PI]
            val angleDiff = (kiteActor.rotation + PI.toFloat()) % (PI.toFloat() * 2f)
            // Brings the remainder into [0, 2π) and shifts it by π, so signedDiff is the rotation
            // wrapped into [-π, π).
            val normalized = if (angleDiff < 0f) angleDiff + PI.toFloat() * 2f else angleDiff
            val signedDiff = normalized - PI.toFloat()
            // Torque is zero at signedDiff 0 and at ±π/2 and points toward ±π/2; rotation 0.5
            // gives 1 × (1.5708 - 0.5) ≈ 1.071, times 90 ≈ 96.4, and rotation -0.5 gives ≈ -96.4.
            val targetTorque = signedDiff.sign * ((PI / 2).toFloat() - abs(signedDiff))
            kiteActor.applyTorque(targetTorque * 90f)
        }
        else {
            // RollUpState moves the kite itself while its ropes are gone, so this snap is skipped
            // during it.
            if (processor.activeType != RollUpState::class) {
                val kitePoint = arenaActor.findPoint("center_obj")

                kiteActor.worldX = kitePoint.components[0]
                kiteActor.worldY = kitePoint.components[1]
                kiteActor.worldZ = characterActor.worldZ
                kiteActor.rotation = maxKiteAngle * -DirectionUtil.getSignOf(characterActor.direction)
            }
        }

        // Copies the character's colour transform onto every scene actor each frame so they tint
        // with it.
        for (it in actors) {
            ColorVectors.copy(characterActor.content.requestColorTransform(), it.content.requestColorTransform())
        }
    }

    /**
     * Builds the ropes at zero joint length and grows them linearly over 5 time units; stateTime
     * 2.5 gives factor 0.5.
     */
    inner class UnrollState : Command() {
        private val stateName: String = "unroll"
        override fun getName(): String = stateName
        override fun onStart() {
            stateTime = 0f
            buildRopes()
            applyJointLengths(0f)
            actions.play(0, "stand", true)
        }
        override fun update(dt: Float) {
            stateTime += dt
            val t = (stateTime / 5f).coerceIn(0f, 1f)
            applyJointLengths(t)
            val done = stateTime >= 5f
            moveUntil(dt) { done }
        }
    }

    /**
     * Shrinks the joints from 1 to 0 over 5 time units, releases the ropes, then eases the kite
     * back to "center_obj".
     */
    inner class RollUpState : Command() {
        private val stateName: String = "rollUp"
        override fun getName(): String = stateName

        override fun onStart() {
            stateTime = 0f
            actions.play(0, "stand", true)
        }
        override fun update(dt: Float) {
            stateTime += dt
            val t = (stateTime / 5f).coerceIn(0f, 1f)
            applyJointLengths(1 - t)

            // releaseRopes clears ropesBuilt, so easing starts in the same update in which the
            // ropes are released.
            if (ropesBuilt) {
                if (stateTime >= 5f) {
                    releaseRopes()
                }
            }
            var arrived = false
            if (!ropesBuilt) {
                val kitePoint = arenaActor.findPoint("center_obj")
                val targetAngle = maxKiteAngle * -DirectionUtil.getSignOf(actor.direction)
                // Each update keeps exp(-4·dt) of the remaining offset; dt = 0.25 keeps about
                // 0.368, so a 100 unit gap shrinks to about 36.8.
                kiteActor.worldX = kitePoint.components[0] + (kiteActor.worldX - kitePoint.components[0]) * exp(-dt * 4f)
                kiteActor.worldY = kitePoint.components[1] + (kiteActor.worldY - kitePoint.components[1]) * exp(-dt * 4f)
                kiteActor.rotation = BezierMath.lerpAngle(targetAngle, kiteActor.rotation, exp(-dt * 4f))
                val reachSX = kiteActor.worldX - kitePoint.components[0]
                val reachSY = kiteActor.worldY - kitePoint.components[1]
                val reachSR = kiteActor.rotation - 0f
                // Finishes once x and y are within 1 of "center_obj" and the rotation's magnitude
                // is below 1.
                arrived = abs(reachSX) < 1f && abs(reachSY) < 1f && abs(reachSR) < 1f
            }
            moveUntil(dt) { arrived }
        }
    }


    /**
     * Makes the kite visible and finishes in the same step, so the next queued action starts
     * straight away.
     */
    inner class ShowKiteState : Command() {
        private val stateName: String = "showKite"
        override fun getName(): String = stateName
        override fun onStart() {
            kiteActor.isVisible = true
            finish()
        }
    }

    companion object {
        /**
         * Kite angle in radians used while it is parked; its sign is the opposite of the
         * character's direction sign.
         */
        private val maxKiteAngle = 0.6981317f

    }
}
