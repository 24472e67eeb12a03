package app.village

import app.navigation.MainFragment
import app.server.LocalServerStart
import app.weather3.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.activity.StartTest
import yo.lib.mp.model.YoModel

/**
 * The Village picked on the main screen against the local weather server (its home's season map), at noon on a June day
 * (the shown moment: summer, the storks' nest season) of warm windy weather (the butterflies' and bugs'): as the frame
 * clock runs, its seasonal creatures come onto the stage (the storks at their nest, the migratory birds, a butterfly, a
 * bug, a dragonfly), each with its placeholder skeleton loaded; the stage is printed as the last of them comes on.
 */
class VillageFaunaStartTest : LocalServerStart() {
    @Test
    fun theVillagesSeasonalCreaturesShow() {
        val activity = startTheMainScreen()
        val main = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as MainFragment }
        val view = StartTest.runGlThreadIn(activity) { main().win }
        val win = main().win
        StartTest.runUntil { win.isStarted() && runCatching { win.getWindowModel().model.locationId }.getOrNull() != null }
        val session = win.getWindowModel().session
        val june = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { set(Calendar.MONTH, Calendar.JUNE); set(Calendar.DAY_OF_MONTH, 10); set(Calendar.HOUR_OF_DAY, 12) }
        // the butterflies' and bugs' good weather: over 15° and windy (SeasonConditions)
        var set = false
        win.glThreadController.post {
            session.moment.setLocalTime(june.timeInMillis)
            session.weatherController.setDebugWeather(MomentWeather().apply {
                hasWeather = true
                temperature.value = 22f
                wind.speed.value = 12f
                sky.clouds.setText("fair")
            })
            set = true
        }
        StartTest.runUntil { set }
        YoModel.landscapeManager.selectLandscape(checkNotNull(win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        val arena = { village()?.takeIf { it.isWorldVisible }?.arena2 }
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded } }.getOrNull() == true }
        win.glThreadController.post {
            village()!!.context.let { println("fauna: ${it.season.id}, warm season ${SeasonConditions.isWarmSeason(it)}, good weather ${SeasonConditions.isGoodWeather(it)}") }
        }
        val creatures = listOf("chicks", "father", "mother", "migratory_birds", "butterfly", "bug", "dragonfly")
        val seen = HashSet<String>()
        val screen = StringBuilder()
        fun look() = StartTest.all(view.renderer.stage).filter { it.isWorldVisible && (it as? app.animation.SpineActor)?.isLoaded == true }.mapNotNull { it.name }
        // the frame clock runs in frames of 0.1 s (the walks' longest step), ten seconds at a time, for a little longer than the
        // longest of their first waits (the birds' 15 minutes), as their skeletons load meanwhile; the stage is looked at each second
        for (seconds in 10..20 * 60 step 10) {
            var done = false
            win.glThreadController.post {
                for (frame in 1..100) {
                    view.renderer.frameTimer.update(100)
                    if (frame % 10 != 0) continue
                    val shown = look()
                    // the stage as the last of them comes on
                    if (!seen.containsAll(creatures) && seen.addAll(shown) && seen.containsAll(creatures)) StartTest.dumpStage(view.renderer.stage, 0, screen)
                }
                done = true
            }
            StartTest.runUntil { done }
            if (seconds % 60 == 0) println("fauna: minute ${seconds / 60}: $seen")
            assertTrue("the GL thread ran on", done)
            if (seen.containsAll(creatures)) break
        }
        println(screen)
        assertTrue(seen.toString(), seen.containsAll(creatures))
    }
}
