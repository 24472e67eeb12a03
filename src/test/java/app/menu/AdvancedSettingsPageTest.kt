/*
 * Checks two switches on AdvancedSettingsPage, and that the device-time row appears only once its
 * option is stored. The test installs a remote config marked as loaded and makes sure the home
 * location exists in LocationRepository. It then builds the page, flips switches through their
 * checked properties and reads AppOptions back. The finally block resets AppOptions and removes
 * only a home that the test itself added.
 */
package app.menu

import app.location.CityIdResolver
import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remoteconfig.RemoteConfigProvider
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.ui.settings.core.SwitchSettingsItem

@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsPageTest {
    @Test
    fun deviceTimeRowShowsOnceStoredAndSwitchesWriteTheOptions() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // isLoaded is set before the page is built.
        YoModel.remoteConfig = YoRemoteConfig(RemoteConfigProvider()).apply { isLoaded = true }
        val manager = YoModel.locationManager
        // The JSON's server id takes the denormalized form, while the repository lookup below uses
        // the stored id.
        val homeId = CityIdResolver.denormalize(manager.getHomeId())
        // home is non-null only when the repository had no entry for the home id, so cleanup never
        // removes a location the test did not add.
        val home = LocationInfo.fromJson("""{"server":{"id":"$homeId","name":"Home","path":"R/Home","latitude":"55.7","longitude":"37.6"}}""")
            .takeIf { LocationRepository.findById(manager.getHomeId()) == null }
        home?.let { LocationRepository.add(it) }
        try {
            val page = AdvancedSettingsPage()
            page.buildItems()
            // With no stored device-time option, the row is hidden.
            assertFalse(page.requireItem("show_device_time_for_home").isVisible)

            (page.requireItem("show_device_time_for_home") as SwitchSettingsItem).checkedProperty().value = true
            assertTrue(AppOptions.getHomeDeviceTime() == true)
            page.buildItems()
            assertTrue(page.requireItem("show_device_time_for_home").isVisible)

            (page.requireItem("animate_photo_landscapes") as SwitchSettingsItem).checkedProperty().value = false
            assertFalse(AppOptions.isMagicParallaxEnabled)
        } finally {
            AppOptions.reset()
            home?.let { LocationRepository.remove(it) }
        }
    }
}
