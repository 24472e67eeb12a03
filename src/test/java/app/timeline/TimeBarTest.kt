/*
 * Checks that TimeBar maps a time of day to an x position past the left padding, maps that x back
 * to the same time, and mirrors x for a right-to-left locale.
 */
package app.timeline

import android.os.Looper
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.util.AppContextHolder
import i18n.Localizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class TimeBarTest {
    @Test
    fun timesMapToTheLineAndBackAndMirrorRightToLeft() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val model = ModelChangeSet(location, "test")
        val dayStart = TimeUtils.startOfDay(TimeUtils.nowLocal(0f))
        model.moment.setLocalTime(dayStart + 9 * TimeUtils.HOUR)
        val bar = TimeBar(model)
        bar.leftPadding = 20f
        bar.width = 500f

        // 460 px hold the 24 hours: 6:00 lies a quarter along, after the padding.
        val x = bar.xForTimeMs(dayStart + 6 * TimeUtils.HOUR)
        // 20 + 460 × 6/24 = 20 + 115 = 135.
        assertEquals(135f, x, 0.01f)
        assertEquals(dayStart + 6 * TimeUtils.HOUR, bar.timeAtPosition(x))

        Localizer.setCurrentLocale("ar")
        try {
            // In Arabic, mirroring 135 on a 500 px bar gives 500 − 135 = 365.
            assertEquals(365f, bar.mirrorX(x), 0.01f)
        } finally {
            // The locale is set back to English in finally, so a failure does not leave Arabic in
            // place for other tests.
            Localizer.setCurrentLocale("en")
        }
        model.dispose()
        location.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
