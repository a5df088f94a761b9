package navigation

import framebuffer.Vec2
import kotlin.random.Random

/**
 * A walk graph on the landscape ground: vertices at world positions (x, z) joined by edges.
 */
class NavGraph {
    class Vertex(val index: Int, val position: Vec2) {
        val neighbours = mutableListOf<Int>()
    }

    private val vertices = mutableListOf<Vertex>()

    fun addVertex(position: Vec2): Int {
        // The index equals the list position, and no vertex is ever removed, so indices stay
        // valid.
        vertices.add(Vertex(vertices.size, position))
        return vertices.size - 1
    }

    fun addEdge(a: Int, b: Int) {
        // Edges are undirected. Adding the same edge twice lists the neighbour twice.
        vertices[a].neighbours.add(b)
        vertices[b].neighbours.add(a)
    }

    fun getVertex(index: Int): Vertex? = vertices.getOrNull(index)

    /** The vertex nearest to the position, or -1 when the graph is empty. */
    fun findNearest(position: Vec2): Int {
        // Ties go to the vertex that was added first.
        return vertices.minByOrNull { it.position.sub(position).length() }?.index ?: -1
    }

    /**
     * The shortest path (vertex indices, the start first) from the vertex nearest to from, to a
     * randomly chosen other vertex reachable from it; just the start when none is reachable.
     */
    fun findPath(from: Vec2, random: Random = Random.Default): List<Int> {
        val start = findNearest(from)
        if (start < 0) return emptyList()
        val previous = shortestPaths(start)
        // Every key of previous is reachable from start.
        val reachable = previous.keys.filter { it != start }
        if (reachable.isEmpty()) return listOf(start)
        val path = mutableListOf(reachable[random.nextInt(reachable.size)])
        while (path.last() != start) {
            // Follows predecessors back to the start. The start maps to itself, which ends the
            // loop.
            path.add(previous.getValue(path.last()))
        }
        // The path was built from the target end, so reversing it puts the start first.
        return path.reversed()
    }

    /** Dijkstra over edge lengths: each reached vertex to its predecessor (start to itself). */
    private fun shortestPaths(start: Int): Map<Int, Int> {
        val distance = mutableMapOf(start to 0f)
        val previous = mutableMapOf(start to start)
        val open = mutableSetOf(start)
        while (open.isNotEmpty()) {
            // A linear scan for the nearest open vertex, with no heap.
            val current = open.minByOrNull { distance.getValue(it) }!!
            open.remove(current)
            val v = vertices[current]
            for (n in v.neighbours) {
                val d = distance.getValue(current) + vertices[n].position.sub(v.position).length()
                // A vertex is reopened when a shorter route appears. Edge lengths are never
                // negative, so the search ends.
                if (d < (distance[n] ?: Float.MAX_VALUE)) {
                    distance[n] = d
                    previous[n] = current
                    open.add(n)
                }
            }
        }
        return previous
    }
}
