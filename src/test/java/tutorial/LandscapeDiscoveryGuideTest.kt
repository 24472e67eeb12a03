package tutorial

import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.core.options.AppOptions

@RunWith(RobolectricTestRunner::class)
class LandscapeDiscoveryGuideTest {
    @Test
    fun theGuideIsDueAtTheThirdCountAndAgainThreeCountsAfterItsShowing() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // a check that is not due raises the count, and so does a showing (one of more than 5 s)
        val due = (1..7).map { LandscapeDiscoveryGuide.canShow().also { if (it) AppOptions.setLandscapeDiscoveryGuideCount(AppOptions.getLandscapeDiscoveryGuideCount() + 1) } }
        assertEquals(listOf(false, false, false, true, false, false, true), due)
    }
}
