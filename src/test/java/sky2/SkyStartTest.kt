/*
 * Starts the app's main screen and checks the landscape's classic sky against the shown moment. It
 * waits for the sky to appear on the stage and sets a partly cloudy debug weather. It then moves
 * the moment to noon, midnight and noon again, each time waiting until the sun's view, the moon's
 * view and the cloud count match that hour. Every read and write of the sky and moment is posted
 * to the GL thread controller.
 */
package sky2

import app.sky.RecentItemSource
import app.sky.celestial.MoonBox
import app.sky.celestial.SunBox
import app.weather3.MomentWeather
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** The landscape's sky from the program's start: the shown time's sun by day, its moon by night, the weather's clouds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SkyStartTest {
    @Test
    fun theShownTimeShowsTheSunByDayAndTheMoonByNight() {
        val (main, view) = StartTest.startMainScreen()
        // Any exception thrown while walking the stage counts as no sky yet, so the wait simply
        // tries again.
        fun sky() = runCatching { StartTest.all(view.renderer.stage).filterIsInstance<ClassicSky>().firstOrNull() }.getOrNull()
        StartTest.runUntil { sky() != null }
        val sky = checkNotNull(sky())
        val sun = sky.children.filterIsInstance<SunBox>().single()
        val moon = sky.children.filterIsInstance<MoonBox>().single()
        val session = main.win.getWindowModel().session
        val moment = session.moment
        val clouds = sky.children.filterIsInstance<RecentItemSource>().single().getLandscape()
        // A partly cloudy day: its clouds show.
        main.win.glThreadController.post {
            session.weatherController.setDebugWeather(MomentWeather().apply { hasWeather = true; this.sky.clouds.setText("partlyCloudy") })
        }
        // The time bar's moment: the sun and the moon (shown, shown) follow it once the sky has validated.
        fun shownAt(hour: Int, expected: Triple<Boolean, Boolean, Int>): Triple<Boolean, Boolean, Int>? {
            var shown: Triple<Boolean, Boolean, Int>? = null
            // The hour times 3,600,000 ms is added to the day's start; for example, 12 gives
            // 43,200,000 ms, which is noon.
            main.win.glThreadController.post { moment.setLocalTime(moment.dayStart + hour * 3_600_000L) }
            StartTest.runUntil {
                main.win.glThreadController.post {
                    // A read is kept only once the moment's hour equals the one set, so a post
                    // that runs before the time change is ignored.
                    if (moment.hour == hour) shown = Triple(sun.sunView.isVisible, moon.moonView.isVisible, clouds.getClouds().size)
                }
                shown == expected
            }
            println(StringBuilder("The sky at $hour:00\n").also { StartTest.dumpStage(sky, 0, it) })
            return shown
        }
        assertEquals(Triple(true, false, 4), shownAt(12, Triple(true, false, 4)))
        assertEquals(Triple(false, true, 4), shownAt(0, Triple(false, true, 4)))
        assertEquals(Triple(true, false, 4), shownAt(12, Triple(true, false, 4)))
    }
}
