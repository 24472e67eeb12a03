package yo.host.ui.landscape

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/**
 * Each of the eleven built-in landscapes ("Live landscapes", SceneRegistrar), tapped in turn in the organizer opened from
 * the main screen, becomes the main screen's: its view is on the stage with its content, and the GL thread lives on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LiveLandscapesStartTest {
    @Test
    fun eachLiveLandscapeShowsWhenPicked() {
        StartTest.log()
        val main = OrganizerStartTest.startMainScreen()
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape }.getOrNull() }
        val count = OrganizerStartTest.viewModel(OrganizerStartTest.openOrganizer(main)).categories.value!!.first().items.size
        assertEquals(11, count)
        for (i in 0 until count) {
            val organizer = OrganizerStartTest.openOrganizer(main)
            val id = OrganizerStartTest.viewModel(organizer).categories.value!!.first().items[i].landscapeId
            OrganizerStartTest.items(organizer, "Live landscapes")
            val items = OrganizerStartTest.categories(organizer).let { list ->
                (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.title).text == "Live landscapes" }
            }.findViewById<RecyclerView>(R.id.items)
            items.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            checkNotNull(items.findViewHolderForAdapterPosition(i)).itemView.performClick()
            // its view on the stage, with the sky it draws
            fun view() = landscape()?.takeIf { it.getInfo()?.id == id && it.isWorldVisible }?.let { runCatching { it.getView() }.getOrNull() }
            fun sky() = view()?.let { v -> runCatching { StartTest.all(v.getContainer()).any { it is sky2.ClassicSky && it.isWorldVisible } }.getOrNull() } == true
            StartTest.runUntil { !glThread.isAlive || sky() }
            // a few seconds of frames as it plays
            val until = System.currentTimeMillis() + 3_000
            StartTest.runUntil { !glThread.isAlive || System.currentTimeMillis() > until }
            assertTrue("the GL thread ended on $id", glThread.isAlive)
            assertTrue("$id does not show its view and sky", sky())
            val stage = StringBuilder()
            StartTest.dumpStage(checkNotNull(view()).getContainer(), 1, stage)
            // runs of like lines (a city's lit windows) as one, with their count
            val lines = stage.lines().fold(ArrayList<Pair<String, Int>>()) { runs, line ->
                if (runs.lastOrNull()?.first == line) runs[runs.size - 1] = line to runs.last().second + 1 else runs.add(line to 1)
                runs
            }
            println("$id:\n" + lines.joinToString("\n") { (line, n) -> if (n > 1) "$line x$n" else line })
        }
    }
}
