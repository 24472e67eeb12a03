package state

/**
 * One change of a row in a list screen: the row at [index] now holds [item] and was changed
 * ([isChanged]) or removed ([isRemoved]).
 */
open class CommenterListState(
    @JvmField val index: Int,
    @JvmField val item: Any,
    @JvmField var isChanged: Boolean,
    @JvmField var isRemoved: Boolean,
) {
    companion object {
        fun updated(index: Int, item: Any): CommenterListState = CommenterListState(index, item, true, false)

        fun removed(index: Int, item: Any): CommenterListState = CommenterListState(index, item, false, true)
    }
}
