package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cover.EmptyViewHolder
import cardres.CardDimens

/**
 * Empty rows, each one comment row high, kept below the landscape card's comments so the list can
 * scroll them up to the top; [setCount] sets how many.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<EmptyViewHolder>() {
    private var count = 0

    fun setCount(value: Int) {
        count = value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
        val view = View(parent.context)
        val height = parent.resources.getDimensionPixelSize(CardDimens.commentItemHeight)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
        return EmptyViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
        holder.bind()
    }
}
