package rs.core.thread

/**
 * An object that belongs to one thread: its members call assertThread(). Once sealed it is
 * read-only, may be read from any thread, and its setters call assertSeal(); sealing it seals its
 * inter-thread children too, since they are read with it.
 */
open class ThreadObject(threadController: ThreadController? = null) {
    var threadController: ThreadController? = threadController ?: ThreadManager.getThreadController()

    var isSealed: Boolean = false
        private set

    private val interThreadChildren = ArrayList<ThreadObject>()

    fun seal() {
        isSealed = true
        interThreadChildren.forEach { it.seal() }
    }

    private var isThreadProtected = true

    /** While off, assertThread() lets any thread through (used while an object is built). */
    fun setThreadProtected(value: Boolean) {
        isThreadProtected = value
    }

    fun assertThread() {
        if (isSealed || !isThreadProtected) return
        threadController?.assertThread()
    }

    /** A child object moves to this object's thread while it stays a child. */
    fun addInterThreadChild(child: ThreadObject) {
        child.threadController = threadController
        interThreadChildren.add(child)
    }

    fun removeInterThreadChild(child: ThreadObject) {
        child.threadController = ThreadManager.getThreadController()
        interThreadChildren.remove(child)
    }

    fun assertSeal() {
        check(!isSealed) { "the object is sealed" }
    }

    /** Runs block with the seal lifted, so that the setters work, and then restores the seal. */
    fun modifySealed(block: () -> Unit) {
        val sealed = isSealed
        isSealed = false
        try {
            block()
        } finally {
            isSealed = sealed
        }
    }
}

typealias ThreadedObject = ThreadObject

typealias InterThreadObject = ThreadObject
