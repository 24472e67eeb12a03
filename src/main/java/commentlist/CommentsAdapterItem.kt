package commentlist

import androidx.recyclerview.widget.RecyclerView
import grouplist.ItemGroup

/**
 * One row of an ItemListAdapter: it makes its views from [layoutId] and binds them; it remembers
 * the view holder it is bound to while it shows. A row is a group of one.
 */
abstract class CommentsAdapterItem : ItemGroup {
    private var holder: RecyclerView.ViewHolder? = null
    override var onChanged: (() -> Unit)? = null

    abstract val layoutId: Int

    /** What tells this row apart from the others, for stable ids. */
    abstract fun getKey(): String

    fun key(): String = getKey()

    protected abstract fun bind(holder: RecyclerView.ViewHolder, position: Int)

    fun bindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.holder = holder
        bind(holder, position)
    }

    fun unbind(holder: RecyclerView.ViewHolder) {
        if (this.holder === holder) this.holder = null
    }

    /** The view holder that shows this row now; null while it is not laid out. */
    fun viewHolder(): RecyclerView.ViewHolder? = holder

    /** Redraws this row. */
    fun notifyChanged() {
        onChanged?.invoke()
    }

    override fun getItemCount(): Int = 1

    override fun getItem(position: Int): CommentsAdapterItem {
        if (position != 0) throw IndexOutOfBoundsException("position $position of 1")
        return this
    }
}
