package app.radar.frames

/** A tile's load state in the [TileStateRegistry]. */
enum class TileLoadState {
    NONE,
    LOADING,
    LOADED,
    ERROR;

    fun isError(): Boolean = this == ERROR
}
