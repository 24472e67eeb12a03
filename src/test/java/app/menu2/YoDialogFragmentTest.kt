/*
 * Checks that a YoDialogFragment shown while its host's gate is pending is removed, and that one
 * shown after the gate finishes stays up. The gate's ManualTask sits in a companion field because
 * Robolectric creates the activity with no arguments. The test replaces the task before building
 * the activity and completes it with done().
 */
package app.menu2

import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import app.util.AppContextHolder
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.ManualTask
import rs.core.task.TaskAsyncAccess

@RunWith(RobolectricTestRunner::class)
class YoDialogFragmentTest {
    class GatedHost : YoActivity(TaskAsyncAccess(pending)) {
        override fun initHost(savedInstanceState: Bundle?) = setContentView(FrameLayout(this))

        companion object {
            // Read when a GatedHost is constructed, so a new task must be set before
            // buildActivity.
            var pending = ManualTask()
        }
    }

    class ContentDialog : YoDialogFragment() {
        override fun createDialogContent(savedInstanceState: Bundle?) = Dialog(requireContext())
    }

    /**
     * Runs posted main-thread work so fragment transactions and dialog callbacks are done before
     * each check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun dialogOfAHostThatIsNotReadyIsDismissedAndShowsOnceReady() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // A fresh task for each run keeps a gate finished by another test from carrying over.
        GatedHost.pending = ManualTask()
        val activity = Robolectric.buildActivity(GatedHost::class.java).setup().get()
        ContentDialog().show(activity.supportFragmentManager, "early")
        idle()
        // The early dialog is no longer in the fragment manager.
        assertNull(activity.supportFragmentManager.findFragmentByTag("early"))

        GatedHost.pending.done()
        idle()
        val dialog = ContentDialog()
        dialog.show(activity.supportFragmentManager, "ready")
        idle()
        assertTrue(dialog.requireDialog().isShowing)
    }
}
