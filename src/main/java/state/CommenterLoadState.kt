/*
 * Holds a load status and at most one payload: the factories fill data only for LOADED and
 * errorMessage only for ERROR, leaving the other null.
 */
package state

/**
 * Where a list screen's load stands (idle, loading, loaded, failed), with the loaded data or the
 * error's message.
 */
class CommenterLoadState<out T>(val status: Status, val data: T?, val errorMessage: String?) {
    enum class Status { IDLE, LOADING, LOADED, ERROR }

    val isIdle: Boolean
        get() = status == Status.IDLE

    val isLoading: Boolean
        get() = status == Status.LOADING

    val isLoaded: Boolean
        get() = status == Status.LOADED

    val isError: Boolean
        get() = status == Status.ERROR

    /**
     * Prints only the status, so data and error text never reach logs through it.
     */
    override fun toString(): String = "CommenterLoadState($status)"

    companion object {
        fun <T> idle(): CommenterLoadState<T> = CommenterLoadState(Status.IDLE, null, null)

        /**
         * Gives the same state as idle().
         */
        fun <T> initial(): CommenterLoadState<T> = idle()

        fun <T> loading(): CommenterLoadState<T> = CommenterLoadState(Status.LOADING, null, null)

        fun <T> loaded(data: T): CommenterLoadState<T> = CommenterLoadState(Status.LOADED, data, null)

        /**
         * Gives the same state as loaded().
         */
        fun <T> success(data: T): CommenterLoadState<T> = loaded(data)

        /**
         * The message may be null, so an error state can carry no text.
         */
        fun <T> error(message: String?): CommenterLoadState<T> = CommenterLoadState(Status.ERROR, null, message)
    }
}
