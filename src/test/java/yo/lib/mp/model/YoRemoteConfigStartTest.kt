/*
 * Checks that a remote config download applies a fetched root domain to `ServerUrlConfig`. A
 * hand-built `RemoteConfigService` keeps fetched and active values apart until `activate` is
 * called. The download task is finished by hand, with no network.
 */
package yo.lib.mp.model

import app.server.ServerUrlConfig
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.Actor
import rs.core.task.ManualTask
import services.RemoteConfigService

/** Runs in a JVM of its own, as the start tests do: it installs the model's remote config, which outlives a test. */
@RunWith(RobolectricTestRunner::class)
class YoRemoteConfigStartTest {
    @Test
    fun aFetchedDomainIsAppliedByItsDownload() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val active = HashMap<String, String>()
        val fetched = HashMap<String, String>()
        // The getters read only `active`, and `activate` copies `fetched` into it, so a fetched
        // value shows only after activation.
        val service = object : RemoteConfigService {
            override fun createDefaultsTask(xmlLocator: Actor) = ManualTask()
            override fun createFetchTask(delay: Long) = ManualTask()
            override fun setDeveloperMode(debug: Boolean) {}
            override fun getFlag(key: String) = active[key] == "true"
            override fun getString(key: String) = active[key] ?: ""
            override fun getLong(key: String) = active[key]?.toLongOrNull() ?: 0L
            override fun activate() = active.putAll(fetched)
        }
        // Marked loaded, since no defaults task is run.
        val config = YoRemoteConfig(service).apply { isLoaded = true }
        YoModel.remoteConfig = config
        // Fetched but not active: the getters still return empty for the domain here.
        fetched[YoRemoteConfig.ROOT_DOMAIN] = "fetched.example"
        val task = config.createDownloadTask() as ManualTask
        task.start()
        // Completing the task by hand must both activate the fetched values and apply the domain
        // for the assertion to pass.
        task.done()
        assertEquals("fetched.example", ServerUrlConfig.defaultDomain)
    }
}
