package app.util

/**
 * Work handed to a thread controller or a host to run later.
 */
fun interface DeferredTask : Runnable {
    override fun run()
}
