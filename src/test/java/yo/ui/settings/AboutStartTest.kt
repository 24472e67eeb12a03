/*
 * Opens settings and taps its "about" row, then builds the screen that tap started and expects an
 * AboutActivity titled "About". The HTML loaded into its web view must call
 * javaApi.getBuildVersion().
 */
package yo.ui.settings

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsStartTest.Companion.openSettings
import yo.host.ui.options.SettingsStartTest.Companion.start
import yo.host.ui.options.SettingsStartTest.Companion.tap

/** Settings' About row: the About screen shows its page, which reads its texts from the javaApi bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AboutStartTest {
    @Test
    fun aboutShowsItsPage() {
        val (_, settings) = openSettings()
        tap(settings, "about")
        val about = start(settings).get() as AboutActivity
        assertEquals("About", about.supportActionBar!!.title)
        // Only a page passed to loadDataWithBaseURL is recorded here; a page loaded another way
        // leaves it null.
        val page = shadowOf(about.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("javaApi.getBuildVersion()"))
    }
}
