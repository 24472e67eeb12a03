package app.radar.frames

import app.radar.tiles.TileStore

/** The load state of each requested tile, of every frame. */
class TileStateRegistry {
    private val states = HashMap<String, TileLoadState>()

    fun getState(params: TileParams): TileLoadState = states[TileStore.keyOf(params)] ?: TileLoadState.NONE

    fun setState(params: TileParams, state: TileLoadState) {
        states[TileStore.keyOf(params)] = state
    }
}
