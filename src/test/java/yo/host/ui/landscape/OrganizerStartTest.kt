/*
 * Companion helpers drive the main screen for this and other tests of the package. startMainScreen
 * builds MainActivity, waits for the preload task's GL surface, runs its GL thread at 480 by 800,
 * and waits until the app is ready and the landscape button is on the stage. It stores that
 * surface in glSurface, which landscapeButton reads, so startMainScreen comes before
 * landscapeButton, openOrganizer or items. openOrganizer taps the button and waits for the
 * categories. items scrolls the category list until the titled row is bound. The test then checks
 * the button's size across re-adding, the first category, and that tapped items change the main
 * screen's landscape.
 */
package yo.host.ui.landscape

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.devtools.LandscapeButton
import app.navigation.MainFragment
import androidx.lifecycle.ViewModelProvider
import app.settings.LandscapeOrganizerViewModel
import landscape.ui.LandscapeViewModelFactory
import app.startup.MainPreloadTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The landscape organizer, opened from the main screen's landscape button: its categories; a tapped landscape becomes the main screen's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OrganizerStartTest {
    companion object {
        /** The main screen, started and ready (a thread of the test does its GL thread's work, README), after [prepare]. */
        fun startMainScreen(prepare: () -> Unit = { StartTest.prepare() }): MainFragment {
            // Runs before the activity is built, so a server prepared here is in place when
            // startup reads it.
            prepare()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val main = { activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment }
            // runCatching counts a failing cast or a not yet set surface as null, so the wait
            // below keeps polling.
            val surface = { runCatching { (main().win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
            StartTest.runUntil { surface() != null }
            val view = surface()!!
            glSurface = view
            StartTest.runGlThread(view, view.renderer, 480, 800)
            StartTest.runUntil { main().isAppReady() && landscapeButton(main()) != null }
            return main()
        }

        /**
         * Set only by startMainScreen.
         */
        private lateinit var glSurface: app.surface.SurfaceView

        /**
         * The stage read is inside runCatching, so before startMainScreen, or while the stage is
         * not yet built, this yields null instead of throwing.
         */
        fun landscapeButton(main: MainFragment): LandscapeButton? =
            runCatching { all(glSurface.renderer.stage) }.getOrDefault(emptyList()).filterIsInstance<LandscapeButton>().firstOrNull()

        /**
         * Depth-first, parent before children: a container with two leaf children gives
         * [container, child1, child2].
         */
        private fun all(dob: DisplayObject): List<DisplayObject> =
            listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }

        /** The landscape button's tap: the organizer, once it lists its categories. */
        fun openOrganizer(main: MainFragment): LandscapeOrganizerFragment {
            landscapeButton(main)!!.onClickAction()
            val organizer = { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment? }
            // Waits both for the fragment to be visible and for its category adapter to have at
            // least one item.
            StartTest.runUntil { organizer()?.isVisible == true && categories(organizer()!!).adapter!!.itemCount > 0 }
            return organizer()!!
        }

        /**
         * The provider is scoped to the fragment's ViewModelStore, so it returns the instance
         * already stored there for this class, if any.
         */
        fun viewModel(organizer: LandscapeOrganizerFragment): LandscapeOrganizerViewModel =
            ViewModelProvider(organizer, LandscapeViewModelFactory.create())[LandscapeOrganizerViewModel::class.java]

        fun categories(organizer: LandscapeOrganizerFragment): RecyclerView = organizer.requireView().findViewById(R.id.categories)

        /** The views of a category's landscapes, by its title. */
        fun items(organizer: LandscapeOrganizerFragment, title: String): List<View> {
            // A RecyclerView only has child views for bound rows, so the loop scrolls position by
            // position, idling the main looper each time, until the titled row is bound; if none
            // is found the result is empty.
            val list = categories(organizer)
            val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
            val row = { rows().firstOrNull { it.findViewById<android.widget.TextView>(R.id.title).text == title } }
            for (i in 0 until list.adapter!!.itemCount) {
                if (row() != null) break
                list.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Only the category's attached item views are returned, not every item in its adapter.
            val items = row()?.findViewById<RecyclerView>(R.id.items) ?: return emptyList()
            return (0 until items.childCount).map { items.getChildAt(it) }
        }
    }

    @Test
    fun theOrganizerListsItsCategoriesAndATappedLandscapeBecomesTheMainScreens() {
        val main = startMainScreen()
        // the landscape button keeps its size when it leaves the stage and comes back
        val button = landscapeButton(main)!!
        val size = { listOf(button.getMinWidth(), button.getMinHeight()) }
        val shown = size()
        // Each round removes and re-adds the button on the GL thread; the future makes the test
        // wait until that has run before the sizes are read.
        repeat(2) {
            val done = java.util.concurrent.CompletableFuture<Unit>()
            glSurface.queueEvent { button.parent!!.let { it.removeChild(button); it.addChild(button) }; done.complete(Unit) }
            done.get()
        }
        assertEquals(shown, size())
        var organizer = openOrganizer(main)
        val categories = viewModel(organizer).categories.value!!
        assertEquals("Live landscapes", categories.first().title)
        assertEquals(11, categories.first().items.size)
        val live = items(organizer, "Live landscapes")
        assertEquals(listOf("Classic", "Village", "Sky"), live.take(3).map { it.findViewById<android.widget.TextView>(R.id.title).text.toString() })
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape.requireInfo().id }.getOrNull() }
        // Index 2 is "Sky" by the titles just asserted.
        live[2].performClick()
        StartTest.runUntil { !organizer.isVisible && landscape() == "com.yowindow.sky" }
        assertEquals("com.yowindow.sky", landscape())
        organizer = openOrganizer(main)
        items(organizer, "Live landscapes")[0].performClick()
        StartTest.runUntil { landscape() == "com.yowindow.village" }
        // Both the manager's selection and the stage's landscape must be the village.
        assertEquals("com.yowindow.village", YoModel.landscapeManager.getSelectedLandscapeId())
        assertEquals("com.yowindow.village", landscape())
    }
}
