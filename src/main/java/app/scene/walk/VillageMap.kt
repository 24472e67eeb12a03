package app.scene.walk

import app.arena.ArenaLayout
import app.arena.LevelSet
import app.scene.walk.VillageLevel.VillageLevelId
import geometry.NavGraph

class VillageMap(
    nav: NavGraph
): LevelSet() {

    val backyardLevel = BackyardWalkScene(1500f)

    val benchLevel = BenchLevel(baseY = 1090f)

    val treeLevel = TreeWalkScene(910f)

    val aboveRoadLevel = AboveRoadWalkScene(820f)

    val roadLevel = VillageLevel(id = VillageLevelId.ROAD, baseY = 730f)

    private val belowRoadLevel = VillageLevel(id = VillageLevelId.BELOW_ROAD, baseY = 660f)

    val topMargin = 100f

    /**
     * Ordered by falling baseY (1500, 1090, 910, 820, 730, 660); ids keeps this order.
     */
    override val levels: Array<ArenaLayout> = arrayOf(
        backyardLevel,
        benchLevel,
        treeLevel,
        aboveRoadLevel,
        roadLevel,
        belowRoadLevel
    )

    /**
     * Road and below-road levels are left out, so getFirstLevel never returns them.
     */
    val walkableLevels: Array<ArenaLayout> = arrayOf(
        backyardLevel,
        benchLevel,
        treeLevel,
        aboveRoadLevel
    )

    /**
     * Built once, on first access.
     */
    val ids by lazy {
        levels.map { it.baseId }.toTypedArray()
    }



    /**
     * The cast throws if no VillageLevel matches.
     */
    fun getLevel(id: ArenaLayout.BaseId) = findLevel(id) as VillageLevel

    operator fun get(id: ArenaLayout.BaseId): VillageLevel = getLevel(id)

    fun requireLevelId(stringId: String): VillageLevelId {

        val id = findById(stringId)

        // A missing id or a level of another type fails with the string id in the message.
        val level = id as? VillageLevel ?: error("level not found for $stringId")

        // invalid default value
        check(level.levelId != ArenaLayout.BaseId.DEFAULT.undefined)

        return level.levelId
    }

    fun getFirstLevel(): VillageLevel {
        return LevelSet.selectLevel(walkableLevels) as VillageLevel
    }

    // the level the cat goes to now (its wander): one of the walkable levels, picked as the first one is
    fun getCurrent(): VillageLevel = getFirstLevel()

    /** The current level (as [getCurrent]; the cow's intro names it so). */
    fun getLevel(): VillageLevel = getCurrent()

    // where the mice's holes are (MouseSpawner: a hole lies just by the grid's edge)
    /** The map's grid: its edge is the house's wall at x 0, the middle of the village's x (its edge is shown nowhere, README). */
    class Grid {
        fun getEdgeX(): Float = 0f
    }

    val grid = Grid()

    companion object {

    }
}
