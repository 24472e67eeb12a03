/*
 * Holds one chooser row: a container for the widget's own preview layout, plus a title. bind()
 * clears the container before inflating the item's preview, so rebinding never stacks old
 * previews. Both views are looked up on each access. Only a tap on the preview container, not the
 * whole row, calls the listener with the bound item.
 */
package widget.pinning

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.getLayoutInflater
import yo.app.R as AppResources

class  WidgetPreviewViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    private val previewContainer: ViewGroup
    get() = itemView.findViewById(AppResources.id.preview)

    private val titleView: TextView
    get() = itemView.findViewById(AppResources.id.title)

    private var itemClickListener: ((WidgetPreviewItem) -> Unit)? = null

    fun bind(item: WidgetPreviewItem) {
        // Without this removal, each rebind would add another preview beside the old one.
        previewContainer.removeAllViews()
        previewContainer.addView(itemView.getLayoutInflater().inflate(item.layoutRes, previewContainer, false))
        titleView.text = item.title
        previewContainer.isClickable = true
        // The listener is replaced on every bind, so a tap always reports the item bound most
        // recently.
        previewContainer.setOnClickListener {
            onPreviewClick(item, it)
        }
    }

    fun setItemClickListener(listener: ((WidgetPreviewItem) -> Unit)?) {
        itemClickListener = listener
    }

    private fun onPreviewClick(item: WidgetPreviewItem, view: View) {
        itemClickListener?.invoke(item)
    }
}
