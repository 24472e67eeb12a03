/*
 * Checks NativeLandscapeRepository.isLocked and the item's premium and available flags for a
 * premium landscape, before and after trial days are set. It also checks the asset path built for
 * a native landscape's thumbnail.
 */
package app.category

import app.settings.LandscapeViewItem
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ServerLandscapeInfo

// YoModel's options compute the display scale once per run: the same display as app.display.DisplayScaleTest.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class NativeLandscapeRepositoryTest {
    @Test
    fun aPremiumLandscapeIsLockedForAFreeUserUnlessTrialDaysAreLeft() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val info = LandscapeInfo("http://landscape.example/l/1")
        info.serverInfo = ServerLandscapeInfo().also { it.isPremium = true }
        val item = LandscapeViewItem("native", info.id).also { it.landscapeInfo = info }
        assertTrue(NativeLandscapeRepository.isLocked(item))
        assertTrue(item.isPremium)
        assertFalse(item.isAvailable)
        // With 3 trial days, isLocked still answers true, while the item no longer reports premium
        // and becomes available.
        info.trialDaysCounter = 3
        assertTrue(NativeLandscapeRepository.isLocked(item))
        assertFalse(item.isPremium)
        assertTrue(item.isAvailable)
        // com.yowindow.village maps to village.jpg among the landscape thumb assets.
        assertEquals("assets://landscape/thumb/village.jpg", NativeLandscapeRepository.getThumbnailUrl("com.yowindow.village"))
    }
}
