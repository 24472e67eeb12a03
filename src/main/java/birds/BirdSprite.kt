package birds

import app.color.ColorVectors
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

/**
 * Stand-in (start chain: AirportLandscape's seasons.BirdActor): a flock of birds flying across the
 * landscape from the "SimpleBird" frames. The flock's flight and look are shown nowhere in the
 * project, so it draws nothing: it keeps its kind, spacing, flock size, bounds, play state and
 * colour offsets.
 */
class BirdSprite(private val frames: Array<TextureRegion>, private val pixelsPerMeter: Float) : DisplayObjectContainer() {
    var kind: String = "crow"
    var spacingX = 0f
    var spacingY = 0f
    @set:JvmName("setPlaying")
    var isPlay = false
    val colorOffsets = ColorVectors.createVector()
    private var flockSize = 0
    private var boundsWidth = 0
    private var boundsX = 0f

    fun setFlockSize(value: Int) {
        flockSize = value
    }

    fun setBounds(width: Int, x: Float) {
        boundsWidth = width
        boundsX = x
    }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    fun refresh() {
    }

    fun updateColor() {
    }
}
