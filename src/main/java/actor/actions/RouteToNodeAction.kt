/*
 * Plans a route for the script's actor to a navigation node, or to a random node from a list, and
 * queues the movement commands on the script's processor, then finishes at once. addRouteToNode
 * picks a start node on the nearest edge, finds a path, and queues an exact MoveAction at each
 * node where the travel angle changes. The last leg becomes a CommandGo when horizontal, or a
 * MoveAction otherwise. With stop set, the final move is replaced by one shortened by the stop
 * animation, followed by a WalkStepAction. Turn and direction commands are appended when a
 * direction is set.
 */
package actor.actions

import app.arena.CompassHelper
import app.geometry.Vec2
import app.physics2.CallbackCommand
import app.physics2.Command
import app.util.DirectionUtil
import report.ErrorReporter
import grandpa.GrandpaActor
import interaction.InteractionActor
import rs.core.MpLogger
import rs.core.p
import village.AnimationActions
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sign
import kotlin.random.Random

/**
 * A destNode of −1, used by the points constructor, means a random node from points.
 */
class RouteToNodeAction(private val destNode: Int, private val offset: Vec2? = null, private val strict: Boolean = false) : Command() {

    /**
     * exact, stop, direction and alt are set by setters and read only when start() runs
     * addRouteToNode.
     */
    private var exact: Boolean = false
    private var stop: Boolean = false
    private var direction: Int = 0

    private var alt: Boolean = false
    private val name: String
    private var points: Array<Int>? = null

    constructor(points: Array<Int>) : this(-1) {
        this.points = points
    }

    init {
        this.name = "routeToNode($destNode, offset=$offset, exact=$exact, stop=$stop, alt=$alt)"
    }

    /**
     * Return value: 0 when there is no nearest edge, or when the path is empty and nothing was
     * queued; 1 when an empty path still queued commands; otherwise the path size. start() treats
     * 0 as failure for random picks.
     */
    private fun addRouteToNode(node: Int, ofs: Vec2 = Vec2(), prepend: Boolean = false): Int {
        val o = script
        check(o.getOffsetPosition().isFinite(), { "worldPosition is broken, worldPosition=" + o.getOffsetPosition() })
        val nearestEdge = o.arenaActor.navigation.nearestEdge(o.getOffsetPosition()) ?: return 0
        val sourceNode = o.arenaActor.navigation.getNode(nearestEdge.from)
        val destinationNode = o.arenaActor.navigation.getNode(nearestEdge.to)

        val destNodePosition = o.arenaActor.navigation.getNode(node).pos
        val destPosition = destNodePosition + ofs

        val sub = o.getOffsetPosition() - destPosition
        val dotSrc = (o.getOffsetPosition() - sourceNode.pos).dot(sub)
        val dotDst = (o.getOffsetPosition() - destinationNode.pos).dot(sub)

        // This is a squared distance, so "near" means within 10 units of an edge end, and that end
        // becomes the start node.
        val NEAR_DISTANCE2: Float = 100f

        val srcED2 = o.getOffsetPosition() - sourceNode.pos
        val dstED2 = o.getOffsetPosition() - destinationNode.pos

        var startNode = if (srcED2.dot(srcED2) <= NEAR_DISTANCE2) {
            nearestEdge.from
        } else {
            if (dstED2.dot(dstED2) <= NEAR_DISTANCE2) {
                nearestEdge.to
            } else {
                // When neither end is near and both dot products share a sign, the edge end closer
                // to the destination wins. Otherwise the sign of dotSrc picks from or to.
                if (sign(dotSrc) == sign(dotDst)) {
                    val d1 = (destPosition - sourceNode.pos)
                    val d2 = (destPosition - destinationNode.pos)

                    if (d1.dot(d1) < d2.dot(d2)) {
                        nearestEdge.from
                    } else {
                        nearestEdge.to
                    }
                } else {
                    if (sign(dotSrc) > 0f) {
                        nearestEdge.from
                    } else {
                        nearestEdge.to
                    }
                }

            }

        }


        // With alt and a nonzero direction, the route enters the target through a neighbour on the
        // mirrored side. Otherwise the shortest path from navigation is used.
        val path = if (alt && direction != 0) getRouteNodes(startNode, node) else o.arenaActor.navigation.findPath(startNode, node)
        val commands = ArrayList<Command>()
        if (path.isNotEmpty()) {
            // the first path node is skipped when the actor already stands next to it
            val skipFirst = (o.getOffsetPosition() - o.arenaActor.navigation.getNode(path[0]).pos).length <= 10f

            var prevPos = o.arenaActor.getWorldPositionXZ()
            var prevNode = path[0]
            // When skipping, angles start from the first node's position rather than from the
            // actor's world position.
            if (skipFirst) {
                prevPos = o.arenaActor.navigation.getNode(prevNode).pos
            }
            var prevAngle = -1
            var prevNodePos: Vec2? = null
            // When the angle toward this node differs from the previous leg's angle, an exact
            // MoveAction is queued at the previous node, so the corner is reached precisely.
            for (i in (if (skipFirst) 1 else 0)..(path.size - 1)) {

                val commit = i == path.size - 1
                val cn = path[i]
                val nextPos = o.arenaActor.navigation.getNode(cn).pos
                // Only the final node receives the offset.
                val nodePos = if (commit) nextPos + ofs else nextPos
                val nextAngle = o.directionBetween(prevPos, nodePos)

                if (prevAngle != -1) {
                    if (nextAngle != prevAngle) {
                        val bn = createNode(prevNode)
                        bn.setExact(true)
                        commands.add(bn)
                        val tailActor = o.arenaActor is GrandpaActor
                        p("route commit to node=${prevNode}, prevAngle=${prevAngle}, nextAngle=${nextAngle}")
                    }
                }

                if (commit) {
                    // A horizontal final leg uses CommandGo, which honours exact and stop. Any
                    // other final leg is an exact MoveAction to the node, without the offset.
                    var ctl = if (CompassHelper.INSTANCE.isHorizontal(nextAngle)) {
                        val go = CommandGo(nodePos)
                        go.setExact(exact)
                        go.setStop(stop)
                        go
                    } else {
                        val mt = createNode(cn)
                        mt.setStop(stop)
                        mt.setExact(true)
                        mt
                    }
                    commands.add(ctl)
                }
                if (prevNode != -1) {
                    prevNodePos = o.arenaActor.navigation.getNode(prevNode).pos
                }
                prevPos = nextPos
                if (prevNodePos != null) {
                    // prevAngle becomes the direction from the previous node to this one and is
                    // compared on the next pass.
                    prevAngle = o.directionBetween(prevNodePos, prevPos)
                }
                prevNode = cn
            }
            if (MpLogger.rd && ((o as? AnimationActions)?.isLogging == true || o.arenaActor.isDebugTracks)) {
                p("===${o.arenaActor.name}.addRouteToNode($startNode->$node) size:${path.size}")
                for (i in (if (skipFirst) 1 else 0)..(path.size - 1)) {
                    p("===    $i) ${path[i]}")
                }
            }
        } else {
            // With no path, a direct MoveAction to the node plus offset is queued only if the
            // actor is more than 10 units from the target.
            if ((o.getOffsetPosition() - destPosition).length > 10f) {
                val bi = createNode(node)
                bi.setOffset(ofs)
                commands.add(bi)

                if (MpLogger.rd && ((o as? AnimationActions)?.isLogging == true || o.arenaActor.isDebugTracks)) {
                    p("===${o.arenaActor.name}.addRouteToNode($node) size:${path.size}")
                    p("===    0) $node")
                }
            }
        }

        // When the second-to-last command is a MoveAction, its destination is where the final move
        // starts. Otherwise the final move starts from the actor's current position.
        val lastMoveAction: MoveAction? = if (commands.size > 1 && commands[commands.size - 2] is MoveAction) commands[commands.size - 2] as MoveAction else null
        val lastAction = commands.lastOrNull() as? MoveAction
        var mergeMovePolicy = direction != 0
        var destDirection = Vec2()
        var d2 = Vec2()
        val futureDestNode: Int
        val stopAfterMove: Boolean
        if (lastAction != null) {
            val futurePosition = lastMoveAction?.destination ?: o.getOffsetPosition()
            futureDestNode = lastAction.getFinishNode()
            destDirection = lastAction.destination
            d2 = destDirection - futurePosition
            val imageVelocity = o.getImageDelta(futurePosition, destDirection)
            val normalizedVelocity = imageVelocity.normalized()
            // True when the final move's screen-space direction lies within 20 degrees of
            // horizontal: acos of |x| is converted from radians to degrees. For example, (0.94,
            // 0.34) gives about 20°; steeper moves skip the stop sequence.
            stopAfterMove = abs(acos(abs(normalizedVelocity.components[0])) * 57.29578f) <= 20f
            val lastMoveActionDirection = DirectionUtil.signToDirection(imageVelocity.components[0])
            // The turn is merged only when a direction is requested and the final move's
            // horizontal sign differs from it.
            mergeMovePolicy = mergeMovePolicy && lastMoveActionDirection != direction
            if (exact && !stop) {
                lastAction.setExact(exact)
                lastAction.setSmooth(false)
            }
        } else {
            futureDestNode = -1
            stopAfterMove = false
        }

        if (stop) {
            if (stopAfterMove) {
                val startAnimName = o.arenaActor.resolveAnimationName("stop")
                // check if it exist
                val endAnimName: String

                endAnimName = if (o.spineObject.state.hasAnimation(startAnimName)) {
                    startAnimName
                } else {
                    o.arenaActor.resolveAnimationName("end")
                }

                val animTime = o.arenaActor.getAnimationRate(endAnimName)
                // The shift runs against the travel direction and grows by 1.4 when exact. For
                // example, a rate of 20 moving right gives −20, or −28 when exact.
                var animDeltaX = -sign(d2.components[0]) * animTime
                if (exact) {
                    animDeltaX *= 1.4f;
                }
                // The final move is removed. When merging a turn, the replacement targets the
                // offset minus animDeltaX. Otherwise, an exact replacement targeting the offset
                // plus animDeltaX is added only if the remaining X distance exceeds |animDeltaX|.
                commands.removeLast()
                if (mergeMovePolicy) {
                    val push = createNode(futureDestNode)
                    val mb = Vec2(ofs.components[0] - animDeltaX, ofs.components[1])
                    push.setOffset(mb)
                    commands.add(push)
                } else {
                    if (abs(d2.components[0]) > abs(animDeltaX)) {
                        val push = createNode(futureDestNode)
                        val mb = Vec2(ofs.components[0] + animDeltaX, ofs.components[1])
                        push.setOffset(mb)
                        push.setExact(true)
                        commands.add(push)
                    }
                }

                // When exact and the final X distance is shorter than the animation rate,
                // WalkStepAction receives their ratio. For example, 10 ÷ 20 gives 0.5.
                if (exact && abs(d2.components[0]) < animTime) {
                    val xsm = abs(d2.components[0]) / animTime
                    commands.add(WalkStepAction(exact, destDirection, xsm))
                } else {
                    commands.add(WalkStepAction(exact, destDirection))
                }
                if (mergeMovePolicy) {
                    addTurnBehavior(commands, direction)
                }
            } else {
                if (mergeMovePolicy) {
                    addTurnBehavior(commands, direction)
                }
            }

        } else {
            if (mergeMovePolicy) {

                addTurnBehavior(commands, direction)
            }
        }

        // The direction is applied as a queued callback, so it runs after every queued move and
        // turn.
        if (direction != 0) {
            commands.add(CallbackCommand({
                applyDirection(this)
            }))
        }

        // A fixed destination is prepended, so the route runs before commands already queued.
        // Random picks are appended.
        if (prepend) {
            script.processor.insertAll(0, commands)
        } else {
            script.processor.addAll(commands)
        }
        return if (path.isEmpty() && commands.isNotEmpty()) 1 else path.size
    }

    /**
     * Adds an InteractionTurn or a TurnAction depending on the script type; for any other script,
     * nothing is added.
     */
    private fun addTurnBehavior(commands: java.util.ArrayList<Command>, direction: Int) {
        val actor = script
        if (actor is InteractionActor) {
            commands.add(actor.InteractionTurn(direction))
        } else if (actor is AnimationActions) {
            commands.add(actor.TurnAction(direction))
        }
    }

    companion object {
        @JvmStatic
        private fun applyDirection(action: RouteToNodeAction) {
            // Sets both the actor's direction and its compass index from this route's direction.
            action.actor.direction = action.direction
            action.actor.setDirectionIndex(CompassHelper.INSTANCE.getDirectionIndex(action.direction))
        }
    }

    private fun getRouteNodes(startNode: Int, destNode: Int): List<Int> {
        if (direction == 0) return script.arenaActor.navigation.findPath(startNode, destNode)
        return findNodesInDirection(startNode, destNode, DirectionUtil.mirrorDirection(direction))
    }

    /**
     * Route-step moves are not smooth and share this command's script.
     */
    private fun createNode(cn: Int): MoveAction {
        val mt3 = MoveAction(cn)
        mt3.script = script
        mt3.setSmooth(false)
        mt3.setRouteStep(true)
        return mt3
    }

    /**
     * Only dir 1 (neighbours left of the destination in X) and dir 2 (neighbours to the right) are
     * handled specially; other values use plain findPath. Each candidate neighbour is reached with
     * its edge to the destination removed, and destNode is then appended, so the route enters from
     * that side.
     */
    private fun findNodesInDirection(sourceNode: Int, destNode: Int, dir: Int): List<Int> {
        if (sourceNode == destNode) return emptyList()
        if (dir != 1 && dir != 2) {
            return script.arenaActor.navigation.findPath(sourceNode, destNode)
        }

        val destPosition = script.arenaActor.navigation.getNode(destNode).pos
        val neighbors: MutableSet<Int> = LinkedHashSet()
        for (i in 0 until script.arenaActor.navigation.getEdgeCount()) {
            val edge = script.arenaActor.navigation.getEdge(i)
            if (edge.from == destNode || edge.to == destNode) {
                val n1 = if (edge.from == destNode) edge.to else edge.from
                val isLeft = script.arenaActor.navigation.getNode(n1).pos.components[0] < destPosition.components[0]
                if (isLeft && dir == 1 || !isLeft && dir == 2) {
                    neighbors.add(n1)
                }
            }
        }

        // neighbours lying most sideways from the destination are tried first
        val ret = neighbors.sortedWith { d, d2 ->
            val p2 = script.arenaActor.navigation.getNode(d2).pos
            val v2 = abs((destPosition - p2).normalized().components[0])
            val p1 = script.arenaActor.navigation.getNode(d).pos
            val v1 = abs((destPosition - p1).normalized().components[0])
            compareValues(v2, v1)
        }.firstNotNullOfOrNull { neighbor ->
            val route = script.arenaActor.navigation.withoutEdges(setOf(Pair(neighbor, destNode))).findPath(sourceNode, neighbor)
            route.takeIf { it.isNotEmpty() }?.let {
                it + destNode
            }
        }

        // If no candidate neighbour is reachable, the plain shortest path is used.
        if (ret != null) return ret

        return script.arenaActor.navigation.findPath(sourceNode, destNode)
    }

    override fun start() {
        // Running is switched on before the spawn check, so it stays set even when the command
        // ends early.
        if (running) script.startRunning()
        if (!script.arenaActor.isSpawned) {
            ErrorReporter.put("actor.name", script.arenaActor.name)
            ErrorReporter.put("dstNode", destNode.toString())
            ErrorReporter.put("script.id", script.scriptId)
            ErrorReporter.reportMessage("Actor is not spawned")
            finish()
            return

        }


        if (destNode == -1) {
            // Throws if the points constructor was not used.
            val navPoints = points ?: error("Required value was null.")
            // Up to 1000 random picks are tried; a result of 0 means no nearest edge was found or
            // the path was empty with nothing queued, so another node is tried.
            var count = 1000
            do {
                val node = navPoints.random(Random)
                if (addRouteToNode(node) != 0) {
                    finish()
                    return
                }
            } while (--count != 0)

            // After 1000 failed picks the failure is reported, and the command still finishes
            // below.
            ErrorReporter.reportException(IllegalStateException(script.arenaActor.name + " can't find route to random node, skipped"))
        } else {
            // A null offset is replaced by a zero vector.
            if (this.offset != null) {
                addRouteToNode(destNode, offset, true)
            } else {
                addRouteToNode(destNode, Vec2(), true)
            }
        }

        finish()
    }

    override fun getName(): String = this.name

    fun setAlt(b: Boolean) {
        alt = b
    }

    fun setExact(b: Boolean) {
        exact = b
    }

    fun setDirection(i: Int) {
        direction = i
    }

    fun setStop(b: Boolean) {
        stop = b
    }

    // the snowman scene runs to its spot
    private var running = false

    /** The route is run, not walked: the actor's gait becomes "run" when the route starts. */
    fun setRunning(b: Boolean) {
        running = b
    }
}
