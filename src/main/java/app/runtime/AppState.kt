package app.runtime

/**
 * Process-wide UI state: whether an activity of the app has been made.
 */
object AppState {
    private var uiCreated = false

    @JvmStatic
    fun setUiCreated(value: Boolean) {
        uiCreated = value
    }
}
