package app.server

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.task2.MomentSession
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import util.json.JsonUtils
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.core.options.AppPreferences
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The program's start against the local weather server (README "Starting the program"): the home location that
 * the server's IP detection names gets its current weather and forecast from the server's input
 * (-Dweatherserver.input=<folder>, by default the sample of two locations).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ServersStartTest {
    companion object {
        private val input = File(System.getProperty("weatherserver.input", "src/test/resources/weatherserver/sample"))
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = start(input)
        }

        /** What the host gives the device: the names under "localhost" lead to this machine (RFC 6761), no other name resolves. */
        @JvmStatic
        fun start(input: File): WeatherServer {
            StartTest.log()
            val hosts = File.createTempFile("hosts", "")
            hosts.writeText("127.0.0.1 localhost android1.localhost android2.localhost android3.localhost android4.localhost location1.localhost location2.localhost comments.localhost landscape.localhost appdata.localhost\n")
            System.setProperty("jdk.net.hosts.file", hosts.path)
            return WeatherServer(input).also { it.start() }
        }

        /** The start's preparation, as a returning user (the location onboarding seen), with the device's network and the user's root domain: [server]. */
        @JvmStatic
        fun prepare(server: WeatherServer) {
            StartTest.prepare()
            connect(server)
            AppPreferences.setLocationOnboardingSeen(true)
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()

        /** The device's network, with internet (validated), and the user's root domain (the servers' setting): this machine. */
        @JvmStatic
        fun connect(server: WeatherServer = Companion.server) {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            AppPreferences.setUserRootDomain("localhost:${server.port}")
        }
    }

    @Test
    fun theHomeWeatherComesFromTheServer() {
        val (homeId, home) = input.listFiles { f -> f.name.endsWith(".json") }!!
            .map { it.name.removeSuffix(".json") to Json.parseToJsonElement(it.readText()) }.first { JsonUtils.getBoolean(it.second, "home", false) }
        LocalServerStart.startTheMainScreen()
        StartTest.runUntil { YoModel.locationManager.getHomeId() == "gn:$homeId" }
        // the home's weather, as a screen's moment session (the main screen's, the wallpaper's) loads it
        val weather = MomentSession("servers").model.also { it.selectLocation("#home") {} }.forecastState
        StartTest.runUntil { weather.current.weather.hasWeather && weather.forecast.hasIntervals() }
        println("home weather, gn:$homeId:\n" + weather.current.weather)
        assertEquals(JsonUtils.getFloat(home, "current/temperature/value"), weather.current.weather.temperature.value)
        assertEquals(JsonUtils.getArray(home, "forecast/intervals/interval")!!.map { JsonUtils.getFloat(it, "temperature/value") },
            weather.forecast.getIntervals().map { it.weather.temperature.value })
    }
}
