/*
 * Plays a cat climbing a tree: for direction 1 it goes up, repeats an idle animation a random
 * number of times and comes down, and for any other direction it plays a single bird-catching
 * climb. Each step is a TreeAnimationAction that waits on track 0 and reports back through
 * onAnimationDone. During idles the cat's skeleton is attached to the tree's "cat" slot and the
 * cat's own display object is hidden; on the way down it is detached and placed at a position
 * computed from bone positions. A "tree_shake" event removes pending idles so the cat comes down
 * early.
 */
package app.cat

import app.animation.AnimationData
import app.arena.EventBus
import app.arena.EventBus.Event
import app.arena.FinishTask
import app.geometry.Vec2
import app.physics2.Command
import app.util.DirectionUtil
import rs.core.p

class CatOnTreeScript : CatBaseActivity("CatOnTree"), EventBus.Listener<Event> {

    /**
     * Position of bone "character6" captured in onStart; computeDetachPosition needs it, so
     * detaching is only reached after onStart.
     */
    private lateinit var idleBone38Pos: Vec2
    private var attached = false

    private fun getComputedCatOffset(): Vec2 {
        val baseOffset = Vec2(-2f, -1f)
        val bonePos = arenaActor.getDirectionalBonePosition("character6")
        val inverted = bonePos.negate()
        val result = inverted.plus(baseOffset)
        // Negates the bone position, adds (-2, -1) and divides by the root scale; bone (10, 20)
        // with scale 2 gives (-6, -10.5).
        return result.divide(villageArena.arenaLayer.root.scale)
    }

    private fun computeDetachPosition(): Vec2 {
        val basePosition = Vec2(32f, 134f)
        var result = basePosition
        val worldPos = villageArena.arenaLayer.root.getWorldBonePosition("cat")
        val bonePos = idleBone38Pos.copy()
        val direction = arenaActor.direction
        val signOfBoneY = DirectionUtil.getSignOf(direction)
        // Only x follows the direction sign; if the sign is -1, idle (10, 5) becomes (-10, 5), and
        // with world (100, 200) the result is (110, 195) plus (32, 134), giving (142, 329).
        bonePos[0] = bonePos[0]*signOfBoneY
        val difference = worldPos.minus(bonePos)

        result = difference.plus(result)
        return result
    }

    private fun setAttached(value: Boolean) {
        // Makes repeated calls harmless: each idle step calls setAttached(true), but only the
        // first attaches.
        if (value == attached) return
        attached = value
        val root = villageArena.arenaLayer.root
        val spineObject = requireNotNull(root.spineObject)
        if (value) {
            val pos = getComputedCatOffset()
            spineObject.attachSkeletonToSlot("cat","cat",0f,-displayObject.scale/villageArena.arenaRoot.scale,0f,0f,0f,pos.x,pos.y,0f,true,catSpineObject)
            displayObject.visible = false
        } else {
            // A disposed display object is not repositioned, yet the slot is still cleared.
            if (!displayObject.isDisposed) {
                displayObject.setWorldPositionXY(computeDetachPosition())
                displayObject.visible = true
            }
            spineObject.removeSkeletonFromSlot("cat")
        }
    }

    override fun onStart() {
        idleBone38Pos = arenaActor.getBonePosition("character6")
        if (direction == 1) {
            playScript(TreeAnimationAction("scene/tree/up"))

            val i = random.nextInt(5, 7).toInt()

            // 0..i is inclusive, so i+1 idles are queued; a draw of 5 gives six.
            for (n in 0..i) {
                playScript(TreeAnimationAction("scene/tree/idle"))
            }
            playScript(TreeAnimationAction("scene/tree/down"))
        } else {
            playScript(TreeAnimationAction("scene/tree/up_catch_bird"))
        }
        playScript(FinishTask())
    }

    override fun onUpdate() { }

    override fun onInit() {
        // attached starts false, so this returns at once and never reaches computeDetachPosition
        // before idleBone38Pos is set.
        setAttached(false)
    }

    override fun onDispose() {
        setAttached(false)
        eventBus.unsubscribeAll(this)
    }

    override fun onEvent(event: Event) {
        handleTreeShake(event)
    }

    override fun subscribeEvents() {
        eventBus.subscribe("tree_shake",this)
    }


    fun handleTreeShake(event: Event) {
        if (logging||arenaActor.debugTracks){
            p("===${displayObject.name}.onEvent(${event.type})")
        }

        when (event.type){
            "tree_shake" -> {
                // Dropping the remaining idle steps leaves "down" next, so a shake shortens the
                // stay in the tree.
                processor.removeCommandsWhere{
                    it.isIdleTreeAnimation()
                }
            }

        }
    }

    companion object {
        fun Command.isIdleTreeAnimation(): Boolean {
            return this is TreeAnimationAction && this.animName == "scene/tree/idle"
        }

        fun CatOnTreeScript.onAnimationDone(script: CatOnTreeScript.TreeAnimationAction) {
            // Fails fast if offsetPosition holds a NaN or infinite component.
            require(offsetPosition.isFinite())
            when (script.animName) {
                "scene/tree/down", "scene/tree/up_catch_bird" -> {
                    // Both endings leave the cat facing away from the direction it climbed in.
                    direction = DirectionUtil.mirrorDirection(direction)
                }
            }
        }
    }

    inner class TreeAnimationAction(val animName: String) : Command() {
        private val actionName = "action($animName)"

        override fun start() {
            actions.add(0, AnimationData(animName, false))

            // Idle attaches the cat to the tree, down detaches it before the descent, and up makes
            // the actor visible at the start.
            when (animName) {
                "scene/tree/idle" -> setAttached(true)
                "scene/tree/down" -> setAttached(false)
                "scene/tree/up" -> actor.visible = true
            }
        }

        override fun update2(delta: Float) {
            // Calls onAnimationDone once track 0 finishes this animation.
            waitForTrack(0, delta){ this@CatOnTreeScript.onAnimationDone(this) }
        }

        override fun getName2() = actionName
    }
}
