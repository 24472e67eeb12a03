/*
 * Binds a station row from a StationItem. The row shows a summary line built from extra text,
 * description and distance, a weather label and icon, the radio state, a purchase badge, and an
 * icon drawable picked by load state. The summary is built in a SpannableStringBuilder that the
 * holder owns and reuses. formatSummary sits in the companion so other callers can use it with
 * their own builder. Radio touches and row clicks both report bindingAdapterPosition to the
 * callback from setOnClick, and both drop the event when the position is -1.
 */
package app.res

import yo.app.R
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.android.ext.getDrawable
import app.android.ext.setVisibleOrGone
import app.stations.SelectableItem
import app.stations.StationItem
import app.thumbnail.DrawableResources
import units.UnitFormatter
import widget.WidgetIcons
import yo.lib.mp.model.YoModel

class StationViewHolder(itemView: View) : SelectableItemViewHolder(itemView) {

    companion object {

        /**
         * Clears the builder and then appends each part that is present, so the result depends
         * only on the item. Example: extra "A", description "B" and distance 2.5 give "A B - "
         * followed by 2500 formatted as a distance. With only a distance, no separator is added.
         * When isUpdated is set, only the description range is bold.
         */
        fun formatSummary(
            stringBuilder: SpannableStringBuilder,
            item: StationItem
        ): CharSequence {
            stringBuilder.clear()
            val extra: String? = item.extra
            if (extra != null) {
                stringBuilder.append(extra)
            }
            val description = item.description
            if (description != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(description)
                if (item.isUpdated) {
                    // The span start is computed after appending, so it covers exactly the
                    // description characters just added.
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - description.length,
                        stringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // NaN marks a missing distance and skips this part. Otherwise the value is multiplied
            // by 1000 before it is formatted as "distance".
            if (item.distance.isNaN().not()) {
                val value = item.distance * 1000
                val distanceText = UnitFormatter.format("distance", value, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distanceText)
            }
            return stringBuilder
        }

    }

    /**
     * Reused across binds. bindDetails refills it each time, and the summary view is given this
     * same builder object.
     */
    private val summaryBuilder = SpannableStringBuilder()

    private var onClick: ((Int) -> Unit)? = null

    override fun bind(position: Int, item: SelectableItem) {
        // If the item is not a StationItem, the cast below throws ClassCastException.
        super.bind(position, item)
        item as StationItem;
        bindDetails(item)
        // bindDetails has just refilled summaryBuilder, so its emptiness decides whether the
        // summary row shows.
        val hasSummary = summaryBuilder.isNotEmpty()
        // Summary bindings start
        this@StationViewHolder.getSummaryView().setVisibleOrGone(hasSummary)
        if (hasSummary) {
            this@StationViewHolder.getSummaryView().text = summaryBuilder
        }
        // Summary bindings end
        // Weather label bindings start
        val weatherAlertItem = item.weather
        val weatherLabel: String? = weatherAlertItem?.temperature
        val isWeatherLabelEmpty = weatherAlertItem == null || weatherLabel.isNullOrBlank()//empty label should not be displayed
        // Extra view is shown only when there is no weather data
        getExtraView()?.setVisibleOrGone(item.weather == null)
        // if empty, weather label is not shown
        getTitleView().setVisibleOrGone(isWeatherLabelEmpty.not())
        // if empty, weather label is not shown
        getStatusIcon().setVisibleOrGone((isWeatherLabelEmpty.not()))
        // The text and icon are set whenever weather exists, even when the label is blank and
        // those views are hidden.
        if (weatherAlertItem != null) {
            val titleView = getTitleView()
            titleView.text = weatherAlertItem.temperature
            val iconId = WidgetIcons.defaultIconRes + weatherAlertItem.icon
            getStatusIcon().setImageResource(iconId)
        }
        // Weather label bindings end
        getRadioButton().isChecked = item.isSelected
        // The touch listener returns true and consumes the event, so the radio button never
        // toggles itself. Its checked state comes only from item.isSelected on bind.
        getRadioButton().setOnTouchListener { view, event -> handleTouch(this, view, event) }
        itemView.setOnClickListener { view -> handleClick(this, view) }
        // The badge shows for supported stations while the license is not unlimited.
        val canBePurchased = item.isSupported && YoModel.licenseManager.isUnlimited.not()
        getBadgeView().setVisibleOrGone(canBePurchased)
        // Icon drawable binding start
        val drawable =
            itemView.getDrawable(getIconColor(isOn = item.isLoaded.not()))
        getIconView().setImageDrawable(drawable)
        // Icon drawable binding end
    }

    fun setOnClick(callback: ((Int) -> Unit)?) {
        onClick = callback
    }

    private fun getIconView(): ImageView {
        return itemView.findViewById(ViewIds.icon)
    }

    private fun getBadgeView(): View {
        return itemView.findViewById(ViewIds.badge)
    }

    private fun getExtraView(): View {
        return itemView.findViewById(ViewIds.weatherPlaceholder)
    }

    private fun getRadioButton(): RadioButton {
        return itemView.findViewById(ViewIds.radio)
    }

    private fun getTitleView(): TextView {
        return itemView.findViewById(ViewIds.weatherLabel)
    }

    private fun getSummaryView(): TextView {
        return itemView.findViewById(R.id.summary)
    }

    private fun getStatusIcon(): ImageView {
        return itemView.findViewById(ViewIds.weatherIcon)
    }

    private fun handleTouch(holder: StationViewHolder, view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // bindingAdapterPosition can be NO_POSITION (-1) during layout changes; such a tap is
            // dropped.
            if (holder.bindingAdapterPosition != -1) holder.onClick?.invoke(holder.bindingAdapterPosition)
        }
        return true
    }

    private fun handleClick(holder: StationViewHolder, view: View) {
        if (holder.bindingAdapterPosition == -1) return
        holder.onClick?.invoke(holder.bindingAdapterPosition)
    }

    private fun bindDetails(item: StationItem) {
        summaryBuilder.clear()
        // Fills summaryBuilder in place. The returned sequence is that same builder and is not
        // kept here.
        formatSummary(
            summaryBuilder,
            item
        )
    }

    private fun getIconColor(isOn: Boolean): Int {
        val iconId = if (isOn)
            DrawableResources.stationActive
        else
            DrawableResources.stationInactive
        return iconId
    }

}
