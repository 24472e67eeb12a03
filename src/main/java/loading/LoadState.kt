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

    fun isSuccess(): Boolean = this == SUCCESS

    fun isError(): Boolean = this == ERROR

    companion object {
        @JvmStatic
        fun fromOrdinal(ordinal: Int): LoadState = entries[ordinal]

        // The names the loading screens use (app.state.LoadingState).
        fun idle(): LoadState = DEFAULT

        fun loading(): LoadState = PROGRESS

        fun success(): LoadState = SUCCESS

        fun error(): LoadState = ERROR
    }
}
