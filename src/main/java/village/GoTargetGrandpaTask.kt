/*
 * Moves an actor to the place an ArenaTarget describes, then runs the target's provided script.
 * Each onUpdate enters the target. If flag 1 is set, the actor is shown and placed directly at the
 * target's resolved point. Otherwise a walk mode action and a RouteToNodeAction are queued, after
 * an optional facing choice and stretch animation. finishTarget copies this task's flags to the
 * provided script, runs it and finishes; onStart calls it at once, and onExit leaves the target
 * only if the task had started.
 */
package village

import app.village.DebugDestinationActor
import app.arena.ArenaTarget
import app.arena.InputResult
import app.arena.ScriptArenaActor
import actor.actions.SetModeCommand as ActivityAction
import actor.actions.RouteToNodeAction
import app.geometry.Vec2
import grandpa.GrandpaActor
import rs.core.MpLogger

class GoTargetGrandpaTask(private val target: ArenaTarget):
    AnimationActions("goTargetGrandpa") {

    private var flipped: Boolean = false
    private val debugHuman: DebugDestinationActor by lazy {
        createHumanTask(this)
    }
    private var walkAnim: String = "walk"
    /**
     * Read once when the task is built; it decides whether the destination marker is shown.
     */
    private var debugMode = MpLogger.rd

    init {
        needsSetup = false
    }

    private fun createHumanTask(task: GoTargetGrandpaTask): DebugDestinationActor {
        return DebugDestinationActor(task.arenaActor.getLandscape())
    }


    private val isWalking: Boolean
        get() {
            return hasFlag(1);
        }

    /**
     * The task finishes even when the target provides nothing; flags are copied only when the
     * provided object is a ScriptArenaActor.
     */
    private fun finishTarget() {
        val provided = target.getProvided()
        if (provided is ScriptArenaActor) {
            provided.flags = flags
        }
        if (provided != null) {
            runScript(provided)
        }
        finish()
    }

    fun setFlipped(flipped: Boolean) {
        this.flipped = flipped
    }


    override fun resolveActivity(activityId: String): InputResult {
        return InputResult.PASS
    }

    override fun onStart() {
        finishTarget()
    }

    override fun onExit() {
        if(started) {
            target.exit()
        }
        debugHuman.parent?.removeChild(debugHuman)
    }

    override fun onUpdate(dt: Long) {
        target.enter()
        if(this.isWalking) {
            if (!arenaActor.isHidden) {
                startActivity()
            }
            if (!arenaActor.isVisible) {
                arenaActor.isVisible = true
            }
            actor.setWorldPositionXZ(target.getResolvedPoint(arenaActor))
            if(target.getDirection() != 0) {
                actor.direction = target.getDirection()
            }
            finishTarget()
        } else {
            add(ActivityAction(walkAnim))
            if (!arenaActor.isHidden || !arenaActor.isVisible) {
                // Facing is 1 when the second node on the path from node 2 has a smaller x than
                // node 2. It is 2 otherwise, including when the target has no node or the path has
                // one node or fewer.
                val direction = if (target.getNodeId() != -1) {
                    val path = navigation.findPath(2, target.getNodeId())
                    if (path.size > 1 && navigation.getNode(path[1]).pos.components[0] < navigation.getNode(
                            2).pos.components[0]) {
                        1
                    } else {
                        2
                    }
                } else {
                    2
                }
                actor.direction = direction
                val actorNow = actor
                if(actorNow is GrandpaActor) {
                    if (actorNow.mood.tryStretchGrandpa() && !actorNow.hasCarriedItem()) {
                        playAnimation("stretch")
                    }
                }
            }
            var nodeId = target.getNodeId()
            var xOffset = target.xOffset
            var zOffset = target.zOffset
            // With no node id, the route goes to the node nearest the target's x and base z, with
            // offsets measured from that node: a target at (50, 30) nearest a node at (40, 20)
            // gives offsets (10, 10).
            if (nodeId == -1) {
                val z = target.getBaseZ(arenaActor.arena)
                require(!target.x.isNaN() && !z.isNaN())
                nodeId = navigation.nearestNodeId(Vec2(target.x, z))
                xOffset = target.x - navigation.getNode(nodeId).pos.components[0]
                zOffset = z - navigation.getNode(nodeId).pos.components[1]
            }
            val action = RouteToNodeAction(nodeId, Vec2(xOffset, zOffset))
            action.setAlt(flipped)
            action.setStop(target.stayPut)
            action.setExact(target.snapped)
            action.setDirection(target.getDirection())
            add(action);
            if(debugMode) {
                actor.requireParent().addChild(debugHuman)
                // The marker sits at the node position plus the target's offsets with 1 added to
                // z, or at the raw target point when no node is set.
                val destPos = if (target.getNodeId() != -1) {
                    val nodePos = navigation.getNode(target.getNodeId()).pos
                    Vec2(nodePos.values[0] + target.xOffset, nodePos.values[1] + target.zOffset + 1f)
                } else {
                    Vec2(target.x, target.getBaseZ(arenaActor.arena))
                }
                debugHuman.setWorldPositionXZ(destPos)
            }
        }
    }
}
