/*
 * Runs the winter sledding scene. onEnter places the grandpa at a random node, moves him just past
 * the left or right viewport edge and routes him back in, then waits for the umbrella actor to
 * load. playSled runs when the load completes: it adds the actor to the container, queues idle and
 * wave animations and attaches the sled. planNextAction only adds FinishTask.
 */
package grandpa

import app.animation.SpineActor
import app.arena.FinishTask
import app.geometry.Vec2
import app.physics2.WaitTaskCommand
import actor.actions.RouteToNodeAction
import app.random.RandomSource

class GrandpaPigSleddingScene : GrandpaBase("grandpa_pig_sledding") {
    /**
     * The one walk animation returned for every walk request.
     */
    private val soundNames = arrayOf("sled/walk")
    /**
     * Route target nodes: start type 0 goes to the last entry (22), type 1 to the first (24).
     */
    private val frames = arrayOf(24, 22)

    override fun planNextAction() {
        add(FinishTask())
    }

    override fun getWalkAnimation(walkAnim: String, isWalkingState: Boolean): String? {
        return soundNames[0]
    }

    override fun onLeave() {
        umbrella.release()
        arenaActor.spineObject.removeSkeletonFromSlot("pig")
    }

    override fun onEnter() {
        val startIdx = listOf(24, 5, 0, 23, 1, 21, 22).random()
        placeAt(startIdx, Vec2(0f, 0f))
        resetAnimation()
        // Type 0 starts at the left viewport edge, 35 units further left, faces direction 2 and
        // routes with offset (100, 0); type 1 mirrors this at the right edge.
        val startType = random.nextInt(2)
        when (startType) {
            0 -> {
                val groundPoint = Vec2(0f, 0f)
                for (i in 0 until 5) {
                    val pos = Vec2(human.worldX, human.worldZ)
                    val nodePos = navigation.nearestPointOnEdge(pos)
                    human.worldZ = nodePos.components[1]
                    val localPos = villageArena.getContainer().globalToLocal(groundPoint)
                    human.screenX = localPos.components[0]
                }
                human.worldX = human.worldX - 35f
                direction2 = 2
                add(RouteToNodeAction(frames.last(), Vec2(100, 0), true))
            }
            1 -> {
                val groundPoint = Vec2(villageArena.getViewport().viewportWidth.toFloat(), 0f)
                for (i in 0 until 5) {
                    val pos = Vec2(human.worldX, human.worldZ)
                    val nodePos = navigation.nearestPointOnEdge(pos)
                    human.worldZ = nodePos.components[1]
                    val localPos = villageArena.getContainer().globalToLocal(groundPoint)
                    human.screenX = localPos.components[0]
                }
                human.worldX = human.worldX + 35f
                direction2 = 1
                add(RouteToNodeAction(frames.first(), Vec2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: $startType")
            }
        }
        val loadTask = umbrella.loadAsync { loaded ->
            playSled(loaded)
        }
        add(WaitTaskCommand(loadTask))
    }

    private fun playSled(loaded: SpineActor) {
        // The load completes asynchronously, so the arena may already be disposed; in that case
        // nothing is added.
        if (villageArena.disposed) {
            return
        }
        villageArena.getContainer().addChild(umbrella)
        val obj = umbrella.spineObject2
        obj.isPlaying = true
        // Three idle plays, the first with false as the fourth argument and the rest with true,
        // followed by a wave and a looping idle, all on track 0.
        for (i in 0 until 3) {
            obj.setAnimation(0, "sled/idle", false, i > 0)
        }
        obj.setAnimation(0, "sled/wave", false, true)
        obj.setAnimation(0, "sled/idle", true, true)
        val r = RandomSource.Default.nextFloat()
        // Even chance of 1 or -1 for the sled's attach argument.
        val dir = if (r < 0.5f) 1f else -1f
        arenaActor.attachNamedActor("sled", "sled", 1f, dir, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        spineObject.setSlotAlpha("wite", 1f)
        spineObject.useCulling = false
    }

    override fun isAvailable(): Boolean {
        // Offered only in winter when the season is not snow-free.
        return !season().isSnowFree() && getSeason() == "winter"
    }
}
