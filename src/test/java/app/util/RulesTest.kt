/*
 * Collects small checks on shared helpers: value mapping with clamping and NaN, URL normalizing
 * around a cache-busting parameter, version comparison, short-query checks, asset name building,
 * file-type detection, and forwarding to the installed analytics service.
 */
package app.util

import analytics.Analytics
import android.app.Activity
import app.cache.NameHasher
import app.file.FileTypes
import app.weather3.WeatherIcons
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun mapClampsBelowAndAboveTheRangeAndTakesNanAsTheEnd() {
        // Weather icons fade in with the intensity of their weather.
        assertEquals(0.75f, WeatherIcons.toOpacity(0.575f), 1e-6f)
        assertEquals(0.5f, WeatherIcons.toOpacity(0.2f), 0f)
        assertEquals(1f, WeatherIcons.toOpacity(0.9f), 0f)
        // (32.5 − 5) / (60 − 5) = 0.5, mapped onto 0..1.
        assertEquals(0.5f, GuideGate.map(32.5f, 5f, 60f, 0f, 1f), 1e-6f)
        // Inputs below the range clamp to the lower output, and inputs above it clamp to the upper
        // output.
        assertEquals(0f, GuideGate.map(2f, 5f, 60f, 0f, 1f), 0f)
        assertEquals(1f, GuideGate.map(90f, 5f, 60f, 0f, 1f), 0f)
        assertEquals(1f, GuideGate.map(Float.NaN, 0.35f, 0.8f, 0.5f, 1f), 0f)
    }

    @Test
    fun urlsThatDifferOnlyInTheCacheBusterAndTheGivenParamCompareEqual() {
        val a = CacheBuster.withParam(CacheBuster.normalize("http://h/w?id=1&no_cache=123&citem=a"), "citem")
        val b = CacheBuster.withParam(CacheBuster.normalize("http://h/w?citem=b&id=1&no_cache=9"), "citem")
        assertEquals("http://h/w?id=1", a)
        assertEquals(a, b)
        // When no_cache is the only parameter, the question mark goes too.
        assertEquals("http://h/w", CacheBuster.normalize("http://h/w?no_cache=1"))
        // Parts are compared as numbers, so 10 beats 9 even though "10" sorts before "9" as text.
        // A missing part counts as 0, so "8.1" equals "8.1.0".
        assertTrue(CacheBuster.compareVersions("8.10.2", "8.9") > 0)
        assertEquals(0, CacheBuster.compareVersions("8.1", "8.1.0"))
        assertTrue(CacheBuster.allowsShortQuery("東"))
        assertFalse(CacheBuster.allowsShortQuery("a"))
    }

    @Test
    fun assetNamesAndFileTypes() {
        // Three names are built from the prefix, numbered from 1.
        assertArrayEquals(arrayOf("trail_1", "trail_2", "trail_3"), NameHasher.names("trail_", 3, 1))
        // formatNumber pads 7 to the two digits "07".
        assertEquals("moon_phase_07", "moon_phase_" + CacheBuster.formatNumber(7))
        // The extension is matched regardless of case and of the path before the file name.
        assertTrue(FileTypes.detect("/sdcard/My.YLA")!!.isLandscapeArchive())
        assertEquals(FileTypes.FileType.IMAGE, FileTypes.detect("photo.jpeg"))
        // An extension with no known type gives null.
        assertNull(FileTypes.detect("notes.txt"))
    }

    @Test
    fun analyticsHandsEventsToTheInstalledService() {
        val events = ArrayList<String>()
        Analytics.setAnalytics(object : Analytics {
            // The fake records each event as its name and items, so an event with no items shows
            // "null".
            override fun logEvent(name: String, items: MutableMap<String, String>?) { events.add("$name $items") }
            override fun logScreen(activity: Activity, name: String?) {}
            override fun setUserProperty(key: String, value: String?) { events.add("$key=$value") }
        })
        try {
            Analytics.logEvent("day_tap")
            Analytics.logEvent("game_football", mapOf("score" to "5"))
            Analytics.setUserProperty("landscape", "village")
            assertEquals(listOf("day_tap null", "game_football {score=5}", "landscape=village"), events)
        } finally {
            // The service is reset to null in finally, so the fake does not reach other tests.
            Analytics.setAnalytics(null)
        }
    }
}
