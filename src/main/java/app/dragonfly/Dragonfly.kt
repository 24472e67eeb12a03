/*
 * Sets up a dragonfly actor that uses the dragonfly atlas and skeleton, drawn at scale 0.15 with
 * the black skin by default. onStart loops the fly animation on track 1, and doDispose clears that
 * track after the base disposal. setRandomColor swaps the skin for one drawn from the weighted
 * palette.
 */
package app.dragonfly

import app.arena.ArenaActor
import app.random.ActionSequence

class Dragonfly(private val part: DragonflyPart) : ArenaActor(part.arena) {
    init {
        name = "dragonfly"
        isInteractive = false
        assetName = "dragonfly"
        atlasName = assetName
        extraAtlases = arrayOf("dragonfly.skel")
        scale = 0.15f
        skinName = "black"
    }

    fun setRandomColor() {
        skinName = colorPalette.pick()
    }

    private fun playFlyTrack() {
        playTrack(1, "tracks/fly")
    }

    private fun clearTrack() {
        spineObject.state.clearTrack(1)
    }

    override fun activate() {
        isVisible = true
    }

    override fun onStart() {
        playFlyTrack()
    }

    override fun doDispose() {
        super.doDispose()
        clearTrack()
    }

    companion object {
        /**
         * Each entry pairs a weight with a skin name. pick() returns one of these names.
         */
        private val colorPalette = ActionSequence(*arrayOf(
            0.7f to "black",
            0.3f to "blue",
            0.3f to "green",
            0.2f to "red",
            0.1f to "yellow"
        ))
    }
}
