package yo.wallpaper

import app.background.AppHost
import app.server.LocalServerStart
import app.server.ServersStartTest
import app.weather2.WeatherUpdater
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import time.TimeUtils
import yo.activity.StartTest
import yo.lib.mp.model.YoModel
import yo.notification.StartInput

/**
 * The live wallpaper on a home whose weather the server can't give (Oxford, which the local server's input lacks: its
 * weather requests get 404): it runs on, showing no weather, and asks again after the updater's retry delays.
 */
class WallpaperWeatherErrorStartTest : LocalServerStart() {
    @Test
    fun theWallpaperRunsOnWithoutTheWeather() {
        StartTest.prepare()
        ServersStartTest.connect()
        val engine = WallpaperStartTest.attachEngine()
        StartTest.runUntil { AppHost.isLoadFinished && runCatching { engine.glModel }.isSuccess }
        val location = engine.glModel.model
        // the wallpaper's own loads of the current weather, each when it ended
        val loads = mutableListOf<Long>()
        WeatherManager.taskFinishedEvent.add { e ->
            val request = (e.task as WeatherLoadTask).request
            if (request.clientItem == location.clientId && request.requestId == "current") loads.add(TimeUtils.now())
        }
        // the home: Oxford
        StartInput.location("""{"id":"gn:2640729","name":"Oxford","path":"2635167/6269131/2640729","latitude":"51.75","longitude":"-1.26","e_time_zone":"00:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:2640729")
        YoModel.locationManager.dispatch()
        StartTest.runUntil { loads.size >= 3 }
        // no weather shown; after each failed load the next came after the updater's retry delay: 5 s, then 10 s
        assertFalse(location.computeController.current.isLoaded())
        val delays = loads.zipWithNext { a, b -> (b - a + 500) / 1000 }
        assertEquals(WeatherUpdater.defaultRetrySeconds.take(2).map { it.toLong() }, delays)
    }
}
