package util

/**
 * Searches of a list with a [Predicate]: the predicate sees each element as its [Predicate.item].
 */
object ListUtil {
    abstract class Predicate {
        /** The element being tested. */
        @JvmField
        var item: Any? = null

        protected abstract fun test(): Boolean

        fun matches(element: Any?): Boolean {
            item = element
            return test()
        }
    }

    /** The index of the first element the predicate accepts, -1 when none does (or the list is null). */
    @JvmStatic
    fun indexOf(list: List<*>?, predicate: Predicate): Int {
        if (list == null) return -1
        for (i in list.indices) {
            if (predicate.matches(list[i])) return i
        }
        return -1
    }

    /** The first element the predicate accepts, null when none does. */
    @JvmStatic
    fun <T> find(list: List<T>?, predicate: Predicate): T? {
        val index = indexOf(list, predicate)
        return if (index == -1) null else list!![index]
    }
}
