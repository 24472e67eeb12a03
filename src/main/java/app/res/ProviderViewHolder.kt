/*
 * Binds a provider row. The weather label and icon show only when the item has weather with a
 * non-blank temperature, and the placeholder divider shows only when there is no weather at all.
 * Clicks on the radio button and on the whole row both take the holder's current layoutPosition
 * and pass it to the callback set through setOnClick. The adapter uses that callback for
 * selection. A radio click at position -1 is reported as an error, while a row click at -1 is
 * dropped silently. Child views are looked up by id on each call.
 */
package app.res

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.android.ext.setVisibleOrGone
import app.stations.ProviderItem
import report.ErrorReporter
import widget.WidgetIcons

class ProviderViewHolder(itemView: View) : SelectableItemViewHolder(itemView) {
    private var onClick: ((Int) -> Unit)? = null

    override fun bindProvider(position: Int, item: ProviderItem) {
        super.bindProvider(position, item)
        val weatherAlert = item.weather
        val weatherLabel: String? = weatherAlert?.temperature
        // Example: weather is present but its temperature is "  ", so this is false and the label
        // and icon hide. The divider also stays hidden, because weather is not null.
        val showWeatherLabel = weatherAlert != null && !weatherLabel.isNullOrBlank()
        getDividerView().setVisibleOrGone(weatherAlert == null)
        getTitleView().setVisibleOrGone(showWeatherLabel)
        getIconView().setVisibleOrGone(showWeatherLabel)
        if (showWeatherLabel && weatherAlert != null) {
            val titleView = getTitleView()
            titleView.setVisibleOrGone(showWeatherLabel)
            titleView.text = weatherAlert.temperature ?: ""
            // The resource id is computed as defaultIconRes offset by the weather's icon value.
            getIconView().setImageResource(WidgetIcons.defaultIconRes + weatherAlert.icon)
        }
        // Clicks on the radio and on the row both go through a position check below.
        getRadioButton().setOnClickListener { view -> handleInfoClick(this, item, view) }
        // The checked state mirrors the item's isSelected, which the adapter flips in selectItem.
        getRadioButton().isChecked = item.isSelected
        itemView.setOnClickListener { view -> handleItemClick(this, view) }
    }

    fun setOnClick(callback: ((Int) -> Unit)?) {
        onClick = callback
    }

    private fun getDividerView(): View {
        return itemView.findViewById(ViewIds.weatherPlaceholder)
    }

    private fun getRadioButton(): RadioButton {
        return itemView.findViewById(ViewIds.radio)
    }

    private fun getTitleView(): TextView {
        return itemView.findViewById(ViewIds.weatherLabel)
    }

    private fun getIconView(): ImageView {
        return itemView.findViewById(ViewIds.weatherIcon)
    }

    private fun handleInfoClick(holder: ProviderViewHolder, item: ProviderItem, view: View) {
        // -1 is RecyclerView's NO_POSITION, seen when the holder is not laid out. The item is
        // logged before the exception is reported.
        if (holder.layoutPosition == -1) {
            ErrorReporter.let {
                it.warn("providerListItem", item.toString())
                it.report(RuntimeException("Invalid position index"))
            }
            return
        }
        holder.onClick?.invoke(holder.layoutPosition)
    }

    private fun handleItemClick(holder: ProviderViewHolder, view: View) {
        // A -1 position means the holder is no longer laid out; the click is dropped.
        if (holder.layoutPosition == -1) {
            return
        }
        holder.onClick?.invoke(holder.layoutPosition)
    }

}
