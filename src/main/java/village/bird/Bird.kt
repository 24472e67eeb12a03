/*
 * Builds a non-interactive bird actor for the arena by looking up the given id in a species table
 * that gives a skeleton asset and a skin, so several ids share one skeleton. It is drawn at a
 * scale of 0.1, and activate only makes it visible.
 */
package village.bird

import app.arena.ArenaActor
import app.util.FloatRange

open class Bird(part: BirdScheduler, id: String) : ArenaActor(part.getArena() ) {
    open val flySpeed = defaultAlpha

    init {
        // getValue throws for any id not in speciesMap; for example "magpie" gives skeleton "crow"
        // with skin "magpie".
        val species = speciesMap.getValue(id)
        val skelName = species.first
        skinName = species.second
        name = id
        isInteractive = false
        assetName = skelName
        atlasName = assetName
        extraAtlases = arrayOf( "$skelName.skel")
        scale = 0.1f
    }

    override fun activate() {
        this.isVisible = true
    }

    companion object {
        private val speciesMap = mapOf(
            "crow" to Pair("crow", "crow"),
            "magpie" to Pair("crow", "magpie"),
            "pigeon" to Pair("pigeon", "pigeon"),
            "sparrow" to Pair("sparrow", "sparrow"),
            "bullfinch" to Pair("sparrow", "bullfinch"),
            "nuthatch" to Pair("sparrow", "nuthatch"),
            "tit" to Pair("sparrow", "tit")
        )

        private val defaultAlpha = FloatRange(0.4f)

    }
}
