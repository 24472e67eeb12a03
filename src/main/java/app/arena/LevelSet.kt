/*
 * Holds an abstract array of ArenaLayout levels and looks them up either by the name of a level's
 * base id or by the base id itself, returning null or throwing when nothing matches. prepareAll
 * attaches every level to one landscape component. The companion finds a level's neighbour in a
 * given array or picks one level from it at random.
 */
package app.arena

import app.random.RandomUtil
import app.util.DirectionUtil

abstract class LevelSet {
    abstract val levels: Array<ArenaLayout>

    fun prepareAll(landscape: ArenaComponent) {
        for (level in levels) {
            level.attach(landscape)
        }
    }

    /**
     * Compares the string with baseId.getName() and returns the first match, or null when nothing
     * matches or levels is empty.
     */
    fun findById(id: String): ArenaLayout? {
        var found: ArenaLayout? = null
        for (level in levels) {
            if (level.baseId.getName() != id) continue
            found = level
            break
        }
        return found
    }

    /**
     * Delegates to findLevel and throws IllegalStateException with the id's name when no level has
     * that base id.
     */
    fun requireLevel(id: ArenaLayout.BaseId): ArenaLayout {
        val result = findLevel(id)
        if (result == null) throw IllegalStateException("level not found id=" + id.getName())
        return result
    }

    fun findLevel(id: ArenaLayout.BaseId): ArenaLayout? {
        var result: ArenaLayout? = null
        for (level in levels) {
            if (level.baseId == id) {
                result = level
                break
            }
        }
        return result
    }

    companion object {
        /**
         * Any i other than 3 or 4 throws. The result is null when levelId is absent or when the
         * step would leave the array, e.g. index 0 with i = 3, or the last index with i = 4.
         */
        fun findNeighbor(levels: Array<ArenaLayout>, levelId: ArenaLayout.BaseId, i: Int): ArenaLayout? {
            // Direction 3 steps back in the array, 4 steps forward
            if ((i != 3) && (i != 4)) error("Unexpected direction=" + i)
            val level = levels.firstOrNull() { it.baseId == levelId } ?: return null
            var k = levels.indexOf(level)
            return if (((k == 0) && (i == 3)) || ((k == levels.size - 1) && (i == 4))) null else levels[k + DirectionUtil.getSignOf(i)]
        }

        fun selectLevel(levels: Array<ArenaLayout>): ArenaLayout {
            return RandomUtil.pickRequired(levels)
        }
    }
}
