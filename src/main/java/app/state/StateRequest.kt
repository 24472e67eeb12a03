package app.state

import app.radar.frames.FrameParams

/**
 * One tile request of the radar: [load] fetches [data], sets its success and then tells the
 * [dispatcher]'s listeners that it is done.
 */
abstract class StateRequest(params: FrameParams) {
    /** Runs the done listeners, each once. */
    class DoneDispatcher {
        private val listeners = ArrayList<() -> Unit>()

        @Synchronized
        fun add(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun notifyDone() {
            val list = synchronized(this) { ArrayList(listeners).also { listeners.clear() } }
            for (listener in list) listener()
        }
    }

    @JvmField val dispatcher = DoneDispatcher()

    @Volatile var data: ByteArray? = null

    @Volatile var isActive = false

    @Volatile var isSuccess = false
        private set

    protected fun setSuccess(value: Boolean) {
        isSuccess = value
    }

    abstract fun load()
}
