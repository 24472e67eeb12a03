package loading

/**
 * Where a load stands: not started (DEFAULT), running, done or failed. Screens read it to show a
 * progress or retry row; FooterAdapter uses the ordinal as its view type.
 */
enum class LoadState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    companion object {
        @JvmStatic
        fun fromOrdinal(ordinal: Int): LoadState = entries[ordinal]
    }
}
