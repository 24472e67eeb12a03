package app.res

import android.view.View
import android.widget.TextView
import app.android.ext.setVisibleOrGone
import app.stations.ProviderItem
import app.stations.SelectableItem
import yo.app.R

/**
 * Row holder of a selectable provider or station: shows the item's name in the title view and
 * hands provider items on to bindProvider, which also shows the provider's description.
 */
abstract class SelectableItemViewHolder(itemView: View) : BaseItemViewHolder(itemView) {

    override fun bind(position: Int, item: SelectableItem) {
        itemView.findViewById<TextView>(ViewIds.title).text = item.name
        if (item is ProviderItem) bindProvider(position, item)
    }

    open fun bindProvider(position: Int, item: ProviderItem) {
        val descriptionView = itemView.findViewById<TextView>(R.id.summary)
        descriptionView.setVisibleOrGone(item.extra != null)
        descriptionView.text = item.extra
    }
}
