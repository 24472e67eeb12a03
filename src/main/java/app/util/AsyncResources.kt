package app.util

/**
 * Something a screen waits for before it runs the work that needs it, such as the app host while
 * it starts.
 */
interface AsyncResources {
    fun isReady(): Boolean

    /** Runs [task] at once when ready, otherwise once it becomes ready. */
    fun runWhenReady(task: Runnable)
}
