/*
 * Stores numbered nodes with positions and a list of edges whose lengths are fixed when they are
 * added. It answers nearest-node and nearest-edge queries and shortest-path searches. Edges are
 * stored with a direction, but every search treats them as two-way. Both end nodes must be added
 * before addEdge, since it rejects unknown ids. subgraph and withoutEdges build new graphs through
 * the same two calls.
 */
package geometry

import app.geometry.BezierMath
import app.geometry.Vec2
import rs.core.severe
import kotlin.math.sqrt

class NavGraph {

	inner class Node(val pos: Vec2) {
		fun getPosition(): Vec2 = pos

		// a node's placement as the cat's roof scene reads it (its position)
		fun getTransform(): Vec2 = pos
	}

	inner class Edge(val from: Int, val to: Int, val length: Float, val kind: Int)

	private var nodes = mutableMapOf<Int, Node>()
	private var edges = mutableListOf<Edge>()

	fun addEdge(from: Int, to: Int, kind: Int = 0) {
		/**
		 * Self-loops and unknown ends are reported through severe and the edge is dropped.
		 * Duplicate edges are not checked.
		 */
		if (from == to || !nodes.containsKey(from) || !nodes.containsKey(to)) return severe("NavGraph.addEdge($from,$to) failed")
		val posA = nodes[from]!!.pos
		val posB = nodes[to]!!.pos
		val d = posB-posA
		edges.add(Edge(from, to, sqrt(d.x*d.x+d.y*d.y), kind))
	}

	fun addNode(id: Int, pos: Vec2) {
		// Replacing an existing id does not update the lengths of edges already attached to it.
		nodes[id] = Node(pos)
	}

	fun hasAllNodes(list: List<Int>): Boolean {
		if (list.isEmpty()) return true
		for (id in list) if (id !in nodes) return false
		return true
	}

	/**
	 * Returns Int.MAX_VALUE when there are no candidates. Filter ids missing from the graph are
	 * skipped, and on a tie the first node found is kept.
	 */
	fun nearestNodeId(pos: Vec2, filter: List<Int>? = null): Int {
		var closest = Int.MAX_VALUE
		var closestLenSq = Float.POSITIVE_INFINITY
		for (n in filter ?: nodes.keys.toList()) {
			val d = nodes[n]?.pos?.minus(pos) ?: continue
			val lenSq = d.x*d.x+d.y*d.y
			if (lenSq < closestLenSq) {
				closest = n
				closestLenSq = lenSq
			}
		}
		return closest
	}

	fun nearestEdge(pos: Vec2): Edge? {
		require(pos.isFinite())
		var closest: Edge? = null
		var closestLenSq = Float.MAX_VALUE
		for (e in edges) {
			val posA = getNode(e.from).pos
			val posB = getNode(e.to).pos
			val p = BezierMath.closestPointOnSegment(pos, posA, posB)
			val d = p - pos
			val lenSq = d.x*d.x+d.y*d.y
			if (lenSq < closestLenSq) {
				closest = e
				closestLenSq = lenSq
			}
		}
		return closest
	}

	/**
	 * Runs Dijkstra over two-way edges and picks the next node by scanning the active set. Returns
	 * ids from `from` to `to` inclusive, or an empty list when either id is unknown, the two are
	 * equal, or `to` is unreachable. Example: with edges 1-2 (3), 2-3 (4) and 1-3 (5), node 2
	 * reaches 3 at 7, which is worse than 5, so the path is [1, 3].
	 */
	fun findPath(from: Int, to: Int): List<Int> {
		if (from !in nodes || to !in nodes) {
			severe("NavGraph.findPath($from,$to) failed")
			return emptyList()
		}
		if (from == to) return emptyList()
		val dist = mutableMapOf<Int, Float>(from to 0f)
		val fromNode = mutableMapOf<Int, Int>(from to -1)
		val visited = mutableSetOf(from)
		val active = mutableSetOf(from)
		while (active.isNotEmpty()) {
			val currId = active.minByOrNull { dist[it]!! } ?: break

			active.remove(currId)
			visited.add(currId)
			val unvisitedNeighbours = mutableMapOf<Int, Float>()
			for (e in edges) {
				if (e.from == currId && e.to !in visited) {
					unvisitedNeighbours[e.to] = e.length
				} else if (e.to == currId && e.from !in visited) {
					unvisitedNeighbours[e.from] = e.length
				}
			}
			for (ent in unvisitedNeighbours.entries) {
				val neighbourDist = dist[currId]!!+ent.value
				if (ent.key !in dist || dist[ent.key]!! > neighbourDist) {
					dist[ent.key] = neighbourDist
					fromNode[ent.key] = currId
					active.add(ent.key)
				}
			}
		}
		val res = mutableListOf<Int>()
		var curr = to
		while (curr != -1) {
			res.add(curr)
			curr = fromNode[curr] ?: break
		}
		if (res.size < 2) return emptyList()
		return res.reversed()
	}

	fun findPathFromPos(pos: Vec2, to: Int): List<Int> {
		if (nodes.size <= 1) return emptyList()
		val from = nearestNodeId(pos)
		if (from == Int.MAX_VALUE || from == to) return emptyList()
		return findPath(from, to)
	}

	fun getEdge(index: Int): Edge {
		return edges[index]
	}

	fun getEdgeCount(): Int {
		return edges.size;
	}

	fun getNode(id: Int): Node {
		// Throws IllegalStateException when the id is absent.
		return checkNotNull(nodes[id])
	}

	/** The position (x, z) of node [id] (the shaman's dance spot, the woodcutter's stump). */
	fun pointAt(id: Int): Vec2 = getNode(id).pos

	// a node, as the cat's scenes name it
	fun getPoint(id: Int): Node = getNode(id)

	fun findNode(id: Int): Node = getNode(id)

	fun getNodeOrNull(id: Int): Node? {
		return nodes[id]
	}

	fun subgraph(subset: List<Int>): NavGraph {
		val g = NavGraph()
		for (n in subset) g.addNode(n, getNodeOrNull(n)?.pos ?: continue)
		for (e in edges) if (e.from in subset && e.to in subset) g.addEdge(e.from, e.to, e.kind)
		return g
	}

	fun withoutEdges(edgesToExclude: Set<Pair<Int, Int>>): NavGraph {
		val g = NavGraph()
		for (n in nodes) g.addNode(n.key, n.value.pos)
		// Pairs are excluded in either order, so (2, 1) also removes an edge stored as 1 to 2.
		for (e in edges) if ((e.from to e.to) !in edgesToExclude && (e.to to e.from) !in edgesToExclude) g.addEdge(e.from, e.to, e.kind)
		return g
	}

	/**
	 * Only edges touching the nearest node are checked, so the result may not be the closest point
	 * on the whole graph. When no such edge exists, a default Vec2() is returned.
	 */
	fun nearestPointOnEdge(pos: Vec2): Vec2 {
		val id = nearestNodeId(pos)
		var closest = Vec2()
		var closestLenSq = Float.Companion.MAX_VALUE
		for (e in edges) {
			if (e.from == id || e.to == id) {
				val posA = getNode(e.from).pos
				val posB = getNode(e.to).pos
				val p = BezierMath.closestPointOnSegment(pos, posA, posB)
				val d = p - pos
				val lenSq = d.x * d.x + d.y * d.y
				if (lenSq < closestLenSq) {
					closest = p
					closestLenSq = lenSq
				}
			}
		}
		return closest
	}
}
