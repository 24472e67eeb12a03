package rs.lib.mp.pixi

/** A sprite that shows one of its frames, the texture regions of [symbol], at a time. */
class MovieClip(val symbol: Array<TextureRegion>) : TextureSprite(symbol.firstOrNull()) {
    /** The frames, as the horses read them. */
    val frames: Array<TextureRegion>
        @JvmName("framesOfClip") get() = getFrames()

    val numFrames: Int get() = symbol.size

    val currentFrame: Int get() = frameIndex

    fun gotoAndStop(frame: Int) {
        frameIndex = frame
        applyTextureRegion(symbol[frame])
    }

    fun goToFrame(frame: Int) = gotoAndStop(frame)

    fun getFrames(): Array<TextureRegion> = symbol
}
