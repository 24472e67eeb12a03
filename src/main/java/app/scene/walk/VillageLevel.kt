/*
 * Base class for the walk-scene levels. It ties a VillageLevelId to an ArenaLayout. Once attached
 * to a landscape, it derives a horizontal walk range from the view's scale at baseY. walkDistance
 * turns a nav code into one end of that range.
 */
package app.scene.walk

import app.arena.ArenaLayout
import app.arena.ArenaTarget
import app.landscape4.LandscapeView2
import app.util.FloatRange

open class VillageLevel(

    id: VillageLevelId,
    baseY: Float

): ArenaLayout(id, baseY) {

    val levelId: VillageLevelId = id

    // the name the cat's wander reads it by
    @JvmName("levelIdOf")
    fun getLevelId(): VillageLevelId = levelId

    fun getId(): VillageLevelId = levelId

    /**
     * Set only in onAttached, so reading it earlier throws.
     */
    lateinit var walkRange: FloatRange


    enum class VillageLevelId: ArenaLayout.BaseId {
        BACKYARD,
        BENCH,
        TREE,
        ROAD,
        ABOVE_ROAD,
        BELOW_ROAD
        ;

        // the id string is the lowercase key
        override fun getName(): String = key

        /**
         * For example, ABOVE_ROAD gives "above_road", which getName returns as the id string.
         */
        val key
            get() = name.lowercase()

        private var actorSlots = arrayOf<ArenaTarget>()
    }

    override fun onAttached(landscape: LandscapeView2) {
        // The range is 1000/scale wide and centered on -100/scale. With a scale of 0.5, m is 1000
        // and m0 is -200, which gives -1200..800.
        val m = 500f / landscape.getView().getTransition().computeScale(baseY)
        val m0 = -100f / landscape.getView().getTransition().computeScale(baseY)
        walkRange = FloatRange(-m + m0, m + m0)
    }

    fun walkDistance(nav: Int): Float {
        // Nav 2 gives the upper end, and any other value gives the lower end.
        return when(nav) {
            2 -> walkRange.max
            else -> walkRange.min
        }
    }

    companion object {

    }
}
