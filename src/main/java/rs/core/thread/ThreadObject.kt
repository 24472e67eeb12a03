package rs.core.thread

/**
 * An object that belongs to one thread: its members call assertThread(). Once sealed it is
 * read-only, may be read from any thread, and its setters call assertSeal().
 */
open class ThreadObject(threadController: ThreadController? = null) {
    var threadController: ThreadController? = threadController ?: ThreadManager.getThreadController()

    var isSealed: Boolean = false
        private set

    fun seal() {
        isSealed = true
    }

    fun assertThread() {
        if (isSealed) return
        threadController?.assertThread()
    }

    fun assertSeal() {
        check(!isSealed) { "the object is sealed" }
    }
}

typealias ThreadedObject = ThreadObject

typealias InterThreadObject = ThreadObject
