/*
 * Parses a location, adds it and selects it, gives the active network the internet capability,
 * then drives a DomainChecker through a failed and a successful report. A failure under the
 * "#russian" override moves the override to "#default". A success clears the override and stores
 * "#default" as the last connected root domain. At the end the test resets the preference, the
 * selected id and the repository entry, because they are shared state that later tests would
 * otherwise see.
 */
package app.server

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.location.LocationInfo
import app.location.LocationRepository
import app.store.CoreModel
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import rs.core.RsError
import yo.core.options.AppPreferences

@RunWith(RobolectricTestRunner::class)
class DomainCheckerTest {
    @Test
    fun aFailedCheckMovesToTheNextDomainAndASuccessKeepsIt() {
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"M","path":"2017370/R/M",""" +
            """"latitude":"55.7","longitude":"37.6"}}"""))
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        LocationRepository.add(info)
        CoreModel.analytics.selectedId = info.id
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without the internet capability the failure could not be told apart from being offline;
        // here the network is marked online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val checker = DomainChecker.instance().create("test")

        ServerUrlConfig.domainOverride = "#russian"
        assertEquals("weather-ru.example", checker.currentDomain())
        // The error is reported with a failed result, so the checker advances to the next domain
        // instead of keeping this one.
        checker.report(false, RsError("loadError", "Update error"))
        assertEquals("#default", ServerUrlConfig.domainOverride)

        assertEquals("weather.example", checker.currentDomain())
        // A success under an override promotes that domain to the remembered last connected one
        // and drops the override.
        checker.report(true, null)
        assertNull(ServerUrlConfig.domainOverride)
        assertEquals("#default", AppPreferences.getLastConnectedRootDomainId())
        // Undoes the shared state changed above: the stored domain, the selected location and the
        // repository entry.
        AppPreferences.setLastConnectedRootDomainId(null)
        CoreModel.analytics.selectedId = "#home"
        LocationRepository.remove(info)
    }
}
