package collections

object ListUtils {
    /**
     * Runs [runnable] once for each item of [items], in order; during each run its item() is that
     * item. The list is copied first, so the runs may change it.
     */
    @JvmStatic
    fun runForEach(items: List<*>, runnable: ItemRunnable) {
        for (item in ArrayList(items)) {
            runnable.current = item
            runnable.run()
        }
        runnable.current = null
    }

    /** A runnable that [runForEach] hands one item at a time. */
    abstract class ItemRunnable : Runnable {
        internal var current: Any? = null

        fun item(): Any? = current
    }
}
