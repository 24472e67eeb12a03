/*
 * Checks that GeneralSettingsPage maps the sound volume between a 0..1 float option and a 0..100
 * slider, and that the debug row follows DebugOptions.isDebugMode on refresh. Both options are set
 * before buildItems so the items start from known values.
 */
package app.menu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.util.AppContextHolder
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remoteconfig.RemoteConfigProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.SoundOptions
import yo.ui.settings.core.IntSettingsItem

@RunWith(RobolectricTestRunner::class)
class GeneralSettingsPageTest {
    @Test
    fun volumeSliderWritesTheSoundOptionAndDebugRowFollowsDebugMode() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        YoModel.remoteConfig = YoRemoteConfig(RemoteConfigProvider()).apply { isLoaded = true }
        SoundOptions.volume = 0.5f
        DebugOptions.isDebugMode = false
        val page = GeneralSettingsPage()
        page.buildItems()
        val sound = page.requireItem("sound") as IntSettingsItem
        // The stored 0.5 is shown as 50 on the slider.
        assertEquals(50, sound.valueProperty().value)
        sound.valueProperty().value = 75
        // Writing 75 to the slider stores 0.75; the small delta absorbs float rounding.
        assertEquals(0.75f, SoundOptions.volume, 0.0001f)

        page.refresh()
        assertFalse(page.requireItem("debug").isVisible)
        // The row's visibility follows debug mode only after refresh runs again.
        DebugOptions.isDebugMode = true
        page.refresh()
        assertTrue(page.requireItem("debug").isVisible)
        // Debug mode is global, so it is turned off again for the tests that follow.
        DebugOptions.isDebugMode = false
    }
}
