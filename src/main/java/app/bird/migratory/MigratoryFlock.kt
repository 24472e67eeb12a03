/*
 * Arena actor for a migratory flock: init loads the migratory_birds assets at scale 0.4, takes
 * bounds from the loop animation and turns off interaction, and the flock shows only once its skin
 * is applied.
 */
package app.bird.migratory

import app.arena.ArenaActor
import app.random.ActionSequence

class MigratoryFlock internal constructor(part: MigratoryBirdsPart) : ArenaActor(part.arena) {

    init {
        name = "migratory_birds"
        isInteractive = false

        assetName = "migratory_birds"
        atlasName = assetName
        extraAtlases = arrayOf("migratory_birds.skel")
        scale = 0.4F
        boundsAnimation = "loop"

        scale = 0.4F
    }

    override fun onSkinApplied() {
        isVisible = true
    }

    companion object {
        /**
         * Pairs each skin name with a number; FlockSpawnActor picks the flock's skin from here.
         */
        val chanceTable = ActionSequence(*arrayOf(
                1F to "3",
                0.7F to "5",
                0.5F to "7",
                0.2F to "12",
                0.2F to "15",
                0.1F to "18",
                0.05F to "all"))
    }
}
