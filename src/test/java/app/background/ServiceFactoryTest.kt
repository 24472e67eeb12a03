/*
 * Checks which location monitor ServiceFactory.createBillingService builds for a service id:
 * "pure_android" gives PureAndroidLocationMonitor, and both fused ids give
 * GoogleGeoLocationMonitor.
 */
package app.background

import app.location3.PureAndroidLocationMonitor
import app.location4.GoogleGeoLocationMonitor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceFactoryTest {
    @Test
    fun theGeoServiceIdPicksThePlatformOrTheFusedMonitor() {
        val app = RuntimeEnvironment.getApplication()
        val factory = ServiceFactory()
        assertTrue(factory.createBillingService(app, "pure_android") is PureAndroidLocationMonitor)
        assertTrue(factory.createBillingService(app, "google_fused") is GoogleGeoLocationMonitor)
        assertTrue(factory.createBillingService(app, "huawei_fused") is GoogleGeoLocationMonitor)
    }
}
