/*
 * Starts a settings activity whose model load is held open by a manual task, and checks that the
 * host waits for that load before placing its first fragment. The global load task is saved before
 * each test and put back afterwards, and the full-screen option is reset to null, because the test
 * replaces both. The test also checks that the full-screen option makes the window immersive and
 * that the toolbar's up button finishes the activity.
 */
package app.resources

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.ManualTask
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class SettingsActivityBaseTest {
    class TestSettingsFragment : BaseSettingsFragment() {
        var built = false
        override fun onSettingsCreated(savedInstanceState: Bundle?) {
            built = true
        }
    }

    class TestSettingsActivity : SettingsActivityBase() {
        override fun createInitialFragment(savedInstanceState: Bundle?): Fragment = TestSettingsFragment()
    }

    private var savedLoadTask: YoModel.LoadTask? = null

    @Before
    fun keepModel() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        savedLoadTask = YoModel.loadTask
    }

    @After
    fun restoreModel() {
        YoModel.loadTask = savedLoadTask
        AppOptions.setFullScreen(null)
    }

    @Test
    fun settingsHostShowsItsFragmentOnlyOnceTheModelHasLoaded() {
        val modelLoad = ManualTask()
        // The model's own load, with only a pending step of ours in it.
        YoModel.loadTask = YoModel.LoadTask().apply {
            isLocale = false; isOptions = false; isLocations = false; isLandscapes = false; isRemoteConfig = false
            add(modelLoad)
        }
        // The "Full Screen" switch of the general settings makes the settings immersive.
        AppOptions.setFullScreen(true)
        val activity = Robolectric.buildActivity(TestSettingsActivity::class.java).setup().get()
        // The immersive flag is already set while the model is still loading, before any fragment
        // exists.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_container))

        modelLoad.done()
        // Idling the main looper runs what completing the task posted, which lets the host add its
        // fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // built shows that the fragment's onSettingsCreated hook ran, not just that the fragment
        // was attached.
        assertTrue(fragment is TestSettingsFragment && fragment.built)

        // The toolbar's up arrow acts as back and closes the settings.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
