/*
 * Binds one alert row to a live weather alert and checks what the binder shows. A location is
 * registered first so the alert can refer to it by id. An alert JSON that took effect an hour ago
 * and expires in three hours is then wrapped in the item types the binder takes. The row is built
 * by hand from views carrying the ids the binder looks up, and the location is removed at the end.
 */
package app.res

import alerts.WeatherAlert
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.location.LocationInfo
import app.location.LocationRepository
import app.stations.WeatherAlertItem
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import util.json.JsonUtils
import yo.app.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlertBinderTest {
    /**
     * Formats epoch milliseconds as an ISO-8601 UTC timestamp, the form in which the alert JSON
     * carries its effective and expiry times.
     */
    private fun iso(time: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(time)

    @Test
    fun aLiveAlertShowsItsTitleLiveMarkAndTheFallbackIconForAnUnknownName() {
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6"}}"""))
        LocationRepository.add(info)
        val now = TimeUtils.now()
        val json = JsonUtils.parse("""{"id":"a1","title":"Storm","severity":"extreme","icon":"no_such_icon",""" +
            """"effective":"${iso(now - 3600000)}","expires":"${iso(now + 3 * 3600000)}"}""") as JsonObject
        val item = WeatherAlertItem(WeatherAlert(json, info.id))
        val context = RuntimeEnvironment.getApplication()
        val title = TextView(context).apply { id = R.id.title }
        val icon = ImageView(context).apply { id = R.id.icon; background = ColorDrawable(0) }
        val live = ImageView(context).apply { id = R.id.live_indicator }
        // The time view starts hidden, so finding it visible afterwards shows that the binder
        // turned it on.
        val time = TextView(context).apply { id = R.id.time; visibility = View.GONE }
        val row = LinearLayout(context).apply { listOf(title, icon, live, time).forEach { addView(it) } }
        AlertBinder.bindAlert(row, item)
        assertEquals("Storm", title.text.toString())
        assertEquals(R.drawable.alert_outline, shadowOf(icon.drawable).createdFromResId)
        assertEquals(View.VISIBLE, live.visibility)
        assertEquals(View.VISIBLE, time.visibility)
        assertTrue(time.text.startsWith("LIVE"))
        LocationRepository.remove(info)
    }
}
