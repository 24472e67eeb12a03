/*
 * Checks back handling on a YoActivity whose readiness gate never finishes. GatedHost passes a
 * TaskAsyncAccess over a ManualTask that the test never completes. With two entries on the back
 * stack, one back press must pop exactly one entry.
 */
package app.menu2

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.task.ManualTask
import rs.core.task.TaskAsyncAccess

@RunWith(RobolectricTestRunner::class)
class YoActivityTest {
    class GatedHost : YoActivity(TaskAsyncAccess(ManualTask())) {
        /**
         * initHost only sets an empty layout, so the test depends on nothing but the gate.
         */
        override fun initHost(savedInstanceState: Bundle?) = setContentView(FrameLayout(this))
    }

    @Test
    fun backWhileNotReadyPopsOneEntry() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(GatedHost::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        repeat(2) { fragments.beginTransaction().add(Fragment(), "f$it").addToBackStack(null).commit() }
        // Commits run later; executing them here makes the back stack hold 2 entries before the
        // press.
        fragments.executePendingTransactions()

        activity.onBackPressed()
        assertEquals(1, fragments.backStackEntryCount)
    }
}
