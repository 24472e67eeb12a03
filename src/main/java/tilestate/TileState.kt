package tilestate

/** What a radar tile under a touch holds: its image, or an error (a touch retries it). */
enum class TileState {
    STATE_LOADED,
    STATE_ERROR
}
