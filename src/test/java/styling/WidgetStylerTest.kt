/*
 * Checks WidgetStyler on a real RemoteViews of the forecast widget layout, inflated by
 * Robolectric. The inner draw function styles the views and their background with dark-theme
 * settings at half background opacity, then applies them. The test reads image alpha from the
 * resulting views.
 */
package styling

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R
import yo.widget.WidgetSettings

@RunWith(RobolectricTestRunner::class)
class WidgetStylerTest {
    /** The refresh button is dimmed while refreshing; the background is faded by the settings' opacity. */
    @Test
    fun refreshButtonDimsWhileRefreshingAndBackgroundFades() {
        val context = RuntimeEnvironment.getApplication()
        val style = WidgetSettings()
        style.theme = WidgetSettings.ThemeType.THEME_DARK
        style.setBackgroundAlpha(0.5f)
        fun draw(refreshing: Boolean): android.view.View {
            val rv = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
            WidgetStyler.apply(rv, style, refreshing)
            WidgetStyler.applyBackground(rv, R.id.widget_background, style, style)
            return rv.apply(context, FrameLayout(context))
        }
        val refreshing = draw(true)
        // 51 is a fifth of 255, the dimmed alpha while refreshing.
        assertEquals(51, refreshing.findViewById<ImageView>(R.id.iv_refresh).imageAlpha)
        // Half of 255 is 127.5, and the background shows 127, the truncated value.
        assertEquals(127, refreshing.findViewById<ImageView>(R.id.widget_background).imageAlpha)
        assertEquals(255, draw(false).findViewById<ImageView>(R.id.iv_refresh).imageAlpha)
    }
}
