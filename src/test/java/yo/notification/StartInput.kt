package yo.notification

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.location.LocationInfo
import app.location.LocationRepository
import app.weather3.WeatherDownloadTask
import app.weather3.WeatherManager
import kotlinx.serialization.json.Json
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import time.TimeUtils
import java.io.File

/** What the jobs of the widgets and notifications get from a device and the servers, made by the tests. */
object StartInput {
    /** The app's process is its default one, as on a device (Robolectric names none), so WorkManager runs the work here. */
    fun workInProcess() {
        RuntimeEnvironment.getApplication().applicationInfo.processName = RuntimeEnvironment.getApplication().packageName
    }

    /** The device gets a working connection, and tells its listeners (WorkManager's network constraint). */
    fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        for (callback in shadowOf(connectivity).networkCallbacks) callback.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
    }

    /** A location as the location server describes it ("server" part), added to the app's locations. */
    fun location(server: String) {
        val info = LocationInfo(null)
        info.readJson(Json.parseToJsonElement("""{"server":$server}"""))
        LocationRepository.add(info)
    }

    /**
     * The weather server's answer to the app's request [requestId] for [locationId]: [weather] is the answer's
     * "weather" part, [extra] more of its parts; the app's own download task reads it (from a file) into its cache.
     */
    fun weather(locationId: String, requestId: String, weather: String, extra: String = "") {
        val now = TimeUtils.formatTimestamp(TimeUtils.now())
        val file = File.createTempFile("weather", ".json")
        file.writeText("""{"weather":{"updateTime":{"value":"$now"},"provider":{"id":"test"},$weather},$extra"httpHeaders":{"maxAge":"600"}}""")
        val task = WeatherDownloadTask(WeatherManager.buildRequest(locationId, requestId).also { it.clientItem = "test" })
        task.url = file.path
        task.start()
    }
}
