/*
 * Binds a fixed list of WidgetPreviewItem to rows inflated from one list-item layout. Each
 * position gets its own view type, so a holder is reused only for the same position. The click
 * listener is copied into each holder when the holder is created, so it must be set before any
 * holders exist; later changes do not reach existing holders.
 */
package widget.pinning

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.getLayoutInflater
import yo.app.R as AppResources

class  WidgetPreviewAdapter(private val items: List<WidgetPreviewItem>) : RecyclerView.Adapter<WidgetPreviewViewHolder>() {
    private var itemClickListener: ((WidgetPreviewItem) -> Unit)? = null

    /**
     * Returning the position as the type stops one item's holder from being recycled for another
     * position.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetPreviewViewHolder {
        val view = parent.getLayoutInflater().inflate(AppResources.layout.widget_preview_list_item, parent, false)
        val viewHolder = WidgetPreviewViewHolder(view)
        // The current listener is copied in at creation; a null listener makes taps do nothing.
        viewHolder.setItemClickListener(itemClickListener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: WidgetPreviewViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = items.size

    fun setOnItemClickListener(listener: ((WidgetPreviewItem) -> Unit)?) {
        this.itemClickListener = listener
    }
}
