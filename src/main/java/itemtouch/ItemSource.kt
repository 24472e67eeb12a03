package itemtouch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * The location list's drag and swipe gestures: a row dragged up or down reports the two adapter
 * positions to the move handler, a row swiped aside reports its position to the swipe handler.
 */
class ItemSource : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var onSwipe: ((Int) -> Unit)? = null

    fun setOnMove(handler: (Int, Int) -> Unit) {
        onMove = handler
    }

    fun setOnSwipe(handler: (Int) -> Unit) {
        onSwipe = handler
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        onMove?.invoke(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe?.invoke(viewHolder.adapterPosition)
    }
}
