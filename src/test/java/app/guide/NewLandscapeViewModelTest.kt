/*
 * Checks that onGuideFinish leaves the new-landscapes pending flag set when passed true and clears
 * it when passed false.
 */
package app.guide

import app.util.AppContextHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.core.options.AppPreferences

@RunWith(RobolectricTestRunner::class)
class NewLandscapeViewModelTest {
    @Test
    fun onlyAGuideThatWasNotCancelledClearsThePendingNotice() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        AppPreferences.setNewLandscapesNotificationPending(true)
        val model = NewLandscapeViewModel()
        // Going by the test's name, true marks a cancelled guide, and it must leave the flag set.
        model.onGuideFinish(true)
        assertTrue(AppPreferences.isNewLandscapesNotificationPending())
        model.onGuideFinish(false)
        assertFalse(AppPreferences.isNewLandscapesNotificationPending())
    }
}
