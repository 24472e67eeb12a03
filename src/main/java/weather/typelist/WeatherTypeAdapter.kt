/*
 * Supplies a RecyclerView with one weather-type row per item. Each row's view holder is created
 * from the weather-type layout, gets the adapter's click listener and is bound to the item at its
 * position.
 */
package weather.typelist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callback.Callback1
import app.res.ResourceIds
import app.android.ext.getLayoutInflater

class WeatherTypeAdapter(private val items: List<WeatherTypeItem>) : RecyclerView.Adapter<WeatherTypeViewHolder>() {
    /**
     * The listener is copied into each holder when the holder is created. Assigning a new one
     * later does not reach holders that already exist.
     */
    var onItemClickListener: Callback1<WeatherTypeItem>? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherTypeViewHolder {
        // Inflated with attachToRoot false, because the RecyclerView adds the view itself.
        val itemView = parent.getLayoutInflater().inflate(ResourceIds.weather_type_item, parent, false)
        val holder = WeatherTypeViewHolder(itemView)
        holder.clickListener = onItemClickListener
        return holder
    }

    override fun onBindViewHolder(holder: WeatherTypeViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
