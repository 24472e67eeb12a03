package state

/**
 * One change of a row in a list screen: the row at [index] now holds [item] and was changed
 * ([isChanged]) or removed ([isRemoved]).
 */
open class CommenterListState<out T>(
    @JvmField val index: Int,
    @JvmField val item: T,
    @JvmField var isChanged: Boolean,
    @JvmField var isRemoved: Boolean,
) {
    companion object {
        fun <T> updated(index: Int, item: T): CommenterListState<T> = CommenterListState(index, item, true, false)

        fun <T> removed(index: Int, item: T): CommenterListState<T> = CommenterListState(index, item, false, true)
    }
}
