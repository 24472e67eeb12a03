/*
 * Checks that WeatherTypeAdapter lists WeatherTypeItem rows. Items pick a day or night icon, a
 * bound row shows the item's title, and a click on the row passes that item to
 * onItemClickListener.
 */
package weather.typelist

import android.widget.FrameLayout
import android.widget.TextView
import app.thumbnail.DrawableResources
import callback.Callback1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class WeatherTypeAdapterTest {
    @Test
    fun listsWeatherTypesWithDayOrNightIconsAndReportsTheClickedOne() {
        val items = listOf(WeatherTypeItem("rain"), WeatherTypeItem("clear"))
        // false picks the night icons, so clear gets the moon.
        items.forEach { it.updateIconResId(false) }
        assertEquals(DrawableResources.daypart_clear_moon, items[1].iconResId)
        var clicked: WeatherTypeItem? = null
        val adapter = WeatherTypeAdapter(items).apply { onItemClickListener = Callback1 { clicked = it } }
        assertEquals(2, adapter.itemCount)

        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // The holder is bound to position 1, the clear item.
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 1)
        // The row shows the capitalised title, not the raw id.
        assertEquals("Clear", holder.itemView.findViewById<TextView>(R.id.text).text.toString())
        holder.itemView.performClick()
        // The click delivers the very item bound to the row, checked by identity.
        assertSame(items[1], clicked)
    }
}
