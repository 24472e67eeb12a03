/*
 * Binds one WeatherTypeItem into a row whose first child is a WeatherTypeView. bind sets the icon,
 * text, click handling and highlight state. The highlight icon replaces the normal icon only for
 * highlighted items that have one.
 */
package weather.typelist

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callback.Callback1
import yo.weather.ui.mp.view.WeatherTypeView

class WeatherTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set by the adapter at creation. It is read when a click happens, not when bind runs.
     */
    var clickListener: Callback1<WeatherTypeItem>? = null

    private val weatherTypeView: WeatherTypeView
        get() {
            val itemView = this.itemView
            check(itemView is ViewGroup)
            val child = itemView.getChildAt(0)
            return child as WeatherTypeView
        }

    fun bind(item: WeatherTypeItem) {
        weatherTypeView.iconResId = item.iconResId
        weatherTypeView.text = item.getLocalizedText()
        itemView.setOnClickListener { this.clickListener?.invoke(item) }
        weatherTypeView.setHighLighted(item.highlighted)
        // This override runs after the normal icon is set, so it wins for highlighted items. A
        // reused holder gets its normal icon back on the next bind.
        if (item.highlighted && item.highlightIconResId != -1) {
            weatherTypeView.iconResId = item.highlightIconResId
        }
    }
}
