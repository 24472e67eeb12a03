/*
 * Builds the source section by hand, hidden at first, with the title, logo, attribution and link
 * views the binder finds by id. It sets the section as an activity's content and binds two sources
 * in turn. The first source, given a name and a link, shows the section, logo, attribution and
 * link. The second, given one argument, hides all three.
 */
package app.res

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import weather.SourceInfo
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class SourceInfoBinderTest {
    @Test
    fun aKnownProviderShowsItsLogoAndTheGivenAttributionAndLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val section = LinearLayout(activity).apply { id = R.id.source_section; visibility = View.GONE }
        val views = listOf(TextView(activity).apply { id = R.id.source_title }, ImageView(activity).apply { id = R.id.source_logo },
            TextView(activity).apply { id = R.id.attribution }, TextView(activity).apply { id = R.id.source_link })
        views.forEach { section.addView(it) }
        // The binder is handed the activity, not the views, so the views must be in its content to
        // be found.
        activity.setContentView(section)
        SourceInfoBinder.bindSource(activity, SourceInfo.Source("dwd", "Deutscher Wetterdienst", "https://www.dwd.de"))
        assertEquals(View.VISIBLE, section.visibility)
        assertEquals(View.VISIBLE, views[1].visibility)
        assertEquals("Deutscher Wetterdienst", (views[2] as TextView).text.toString())
        assertEquals(View.VISIBLE, views[3].visibility)
        // An unlisted provider gets no logo, and a missing link hides the link.
        SourceInfoBinder.bindSource(activity, SourceInfo.Source("nws"))
        assertEquals(View.GONE, views[1].visibility)
        assertEquals(View.GONE, views[2].visibility)
        assertEquals(View.GONE, views[3].visibility)
    }
}
