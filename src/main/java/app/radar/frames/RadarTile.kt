package app.radar.frames

import tilestate.TileState

/** A loaded tile of the current frame: where it is and what came ([data] is null after an error). */
class RadarTile(@JvmField val params: TileParams, @JvmField val data: ByteArray?) {
    val timeMoment: TimeMoment get() = params.timeMoment

    fun getTileBounds(): TileParams = params

    fun getState(): TileState = if (data == null || data.isEmpty()) TileState.STATE_ERROR else TileState.STATE_LOADED

    override fun toString(): String = "RadarTile($params, ${getState()})"
}
