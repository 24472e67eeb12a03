package app.radar.frames

/** What a tile request names: the tile, the radar frame (its time) and the frame's layer. */
class TileParams(tile: TileCoord, @JvmField val timeMoment: TimeMoment, @JvmField val layer: RadarRequestApi) {
    @JvmField val x = tile.x
    @JvmField val y = tile.y
    @JvmField val zoom = tile.zoom

    /** A high-res request reloads a low-res tile at the same place. */
    @JvmField var isHighRes = false

    /** A copy for a request of its own. */
    constructor(params: TileParams) : this(TileCoord(params.x, params.y, params.zoom), params.timeMoment, params.layer) {
        isHighRes = params.isHighRes
    }

    /** The frame's GMT time. */
    val time: Long get() = timeMoment.time

    /** The frame whose layer is asked for. */
    val source: FrameSource get() = timeMoment

    override fun toString(): String = "$zoom/$x/$y $timeMoment" + if (isHighRes) " highRes" else ""
}

/** The request factory's name for [TileParams]. */
typealias FrameParams = TileParams

/** The request factory's name for the frame whose layer a request asks for. */
typealias FrameSource = RadarFrame
