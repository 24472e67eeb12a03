/*
 * Checks AppOptions, a static store kept in the app's "settings" shared preferences. A value
 * written through it is read back both from the preferences and from AppOptions. A real change
 * reaches onChange listeners, while rewriting the same value does not. reset restores the
 * defaults. AppContextHolder must hold the application before any option is touched, which @Before
 * sets up for each test.
 */
package yo.core.options

import android.content.Context
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class AppOptionsTest {
    @Before
    fun setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anOptionIsKeptInTheAppSettingsAndReadBack() {
        AppOptions.setStorageUri("content://tree/landscapes")
        AppOptions.paymentState.countdown = 7
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Key names carry an "options." prefix in the preferences file.
        assertEquals("content://tree/landscapes", prefs.getString("options.storageUri", null))
        assertEquals("content://tree/landscapes", AppOptions.storageUri())
        assertEquals(7, AppOptions.paymentState.countdown)
        // Writing null clears the value, and the property form then reads null.
        AppOptions.setStorageUri(null)
        assertEquals(null, AppOptions.storageUri)
    }

    @Test
    fun aChangeIsDispatchedOnceAndARewriteNotAtAll() {
        val names = ArrayList<String>()
        val listener = ChangeListener<String> { names.add(it) }
        AppOptions.onChange.add(listener)
        AppOptions.markFeatureSeen("radar")
        // The second mark finds the feature already seen, so the listener gets exactly one name,
        // in the form "featureSeen." plus the feature.
        AppOptions.markFeatureSeen("radar")
        // Removed before asserting, so the static listener list is left as it was found.
        AppOptions.onChange.remove(listener)
        assertEquals(listOf("featureSeen.radar"), names)
        assertTrue(AppOptions.isFeatureSeen("radar"))
    }

    @Test
    fun aTipOneGuideMarksIsSeenByTheGuideThatAsks() {
        // Feature flags and tip or guide flags are read across one another: a seen feature counts
        // as a shown tip, and a shown guide counts as a seen feature.
        AppOptions.markFeatureSeen("waterOnPhoto")
        assertTrue(AppOptions.isTipShown("waterOnPhoto"))
        AppOptions.markGuideShown("radarButton")
        assertTrue(AppOptions.isFeatureSeen("radarButton"))
    }

    @Test
    fun resetBringsBackTheDefaults() {
        AppOptions.setExternalStorageWarningEnabled(false)
        AppOptions.getParallax().isEnabled = false
        AppOptions.reset()
        assertTrue(AppOptions.isExternalStorageWarningEnabled())
        assertTrue(AppOptions.parallax.isEnabled)
        assertFalse(AppOptions.isFeatureSeen("radar"))
    }

    @Test
    fun aFlaggedGuideBecomesDueOnlyUntilItIsHandled() {
        // The moment is -1 while the guide is not due and 0 once it is flagged. After the int and
        // long options are written under the same key, a new setFlag leaves it at -1.
        assertEquals(-1L, AppOptions.getTipMoment("temperatureNotificationMissing"))
        AppOptions.setFlag("temperatureNotificationMissing")
        assertEquals(0L, AppOptions.getTipMoment("temperatureNotificationMissing"))
        AppOptions.setIntOption("temperatureNotificationMissing", 2)
        AppOptions.setLongOption("temperatureNotificationMissing", -1L)
        AppOptions.setFlag("temperatureNotificationMissing")
        assertEquals(-1L, AppOptions.getTipMoment("temperatureNotificationMissing"))
    }
}
