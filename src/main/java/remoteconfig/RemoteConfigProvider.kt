/*
 * Implements the remote config service over Firebase Remote Config. The getters and activate go
 * through a lazily made instance, whose first use initializes FirebaseApp with the runtime
 * context. The task factories instead return tasks that get the instance themselves.
 */
package remoteconfig

import services.RemoteConfigService
import platform.Actor
import platform.XmlLocator
import runtime.AppRuntime
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rs.core.task.Task2

class RemoteConfigProvider : RemoteConfigService {
    private val lazyInstance = lazy {
        FirebaseApp.initializeApp(AppRuntime.instance.context)
        FirebaseRemoteConfig.getInstance()
    }
    private val remoteConfig: FirebaseRemoteConfig
        get() = lazyInstance.value

    /**
     * The locator must be an XmlLocator, otherwise the cast throws ClassCastException.
     */
    override fun createDefaultsTask(xmlLocator: Actor): Task2 =
        RemoteConfigDefaults((xmlLocator as XmlLocator).getResource())

    override fun createFetchTask(delay: Long): Task2 =
        RemoteConfigFetch(delay)

    override fun setDeveloperMode(debug: Boolean) {
        // A zero minimum fetch interval lets every fetch reach the server instead of being served
        // from cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    override fun getFlag(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    override fun getString(key: String): String {
        return remoteConfig.getString(key)
    }

    override fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }

    override fun activate() {
        // Makes the most recently fetched values the ones that the getters return.
        remoteConfig.activate()
    }
}
