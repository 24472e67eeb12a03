/*
 * Starts the main screen against a weather server of its own, picks the Ocean in the landscape
 * organizer, then chooses two ships in turn from the header menu's Surprises dialog and checks
 * that each one appears and moves. Each wait on the stage also ends if the thread named GLThread
 * of the start dies, so that a dead thread fails its own assertion.
 */
package app.navigation

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.landscape.floating.SubmarineVessel
import app.landscape.floating.TitanicVessel
import app.server.ServersStartTest
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.OrganizerStartTest

/**
 * The Ocean's surprises, against the local weather server on the sample input (`weatherserver/sample`, the Ocean's ship
 * sprites and water files in its app data folder): the Ocean picked in the organizer, Titanic chosen in the
 * menu's Surprises, then Yellow submarine, sails onto the stage (OceanLifePart.handleCommand), and the GL thread lives on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SurpriseStartTest {
    /**
     * This server is kept apart from MainScreenStart's server: it serves the sample folder as it
     * is, without the radar flags that MainScreenStart.input writes.
     */
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/sample"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theOceansShipsSailOnTheStage() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        // The thread is found by name once the screen has started, and first throws if there is
        // none. Its handle is then polled with isAlive until the end of the test.
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        // the Ocean, tapped among the live landscapes
        val organizer = OrganizerStartTest.openOrganizer(main)
        // The Ocean's position comes from the first category of the organizer's view model. It is
        // used as the adapter position in the item list found below.
        val i = OrganizerStartTest.viewModel(organizer).categories.value!!.first().items.indexOfFirst { it.landscapeId == "com.yowindow.ocean" }
        OrganizerStartTest.items(organizer, "Live landscapes")
        val items = OrganizerStartTest.categories(organizer).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == "Live landscapes" }
        }.findViewById<RecyclerView>(R.id.items)
        // Scrolling and then idling the main looper lets the list lay out and bind the Ocean's
        // row. Before that, findViewHolderForAdapterPosition gives null and checkNotNull fails.
        items.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        checkNotNull(items.findViewHolderForAdapterPosition(i)).itemView.performClick()
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape }.getOrNull() }
        StartTest.runUntil { !organizer.isVisible && landscape()?.getInfo()?.id == "com.yowindow.ocean" && landscape()!!.isWorldVisible }
        // its ship sprites downloaded and the wait screen gone
        val waiting = { runCatching { StartTest.all(main.win.glView.stage).any { it is app.waitscreen.WaitScreen && it.isWorldVisible } }.getOrDefault(true) }
        // && binds tighter than ||. The wait therefore ends when the GL thread dies, or once the
        // server has answered the sprites download and no visible WaitScreen is left. A failure
        // while reading the stage counts as still waiting.
        StartTest.runUntil { !glThread.isAlive || "appdata /landscape/ocean/sprites_0.zip" in server.answered && !waiting() }
        assertTrue("the GL thread ended", glThread.isAlive)
        // the header's menu, its Surprises, each ship: it sails onto the stage and the frames go on
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((label, kind) in listOf("Titanic" to TitanicVessel::class.java, "Yellow submarine" to SubmarineVessel::class.java)) {
            // The menu popup may not open on the first tap. Up to three taps are made, and each
            // waits at most 10 s for the popup to show.
            for (attempt in 1..3) {
                MainScreenStart.tap(main, main.win.glView.screen.header.secondaryButton)
                val until = System.currentTimeMillis() + 10_000
                StartTest.runUntil { app.latestPopupWindow?.isShowing == true || System.currentTimeMillis() > until }
                if (app.latestPopupWindow?.isShowing == true) break
            }
            app.latestPopupWindow.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
            StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
            val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.menu2.MenuItem2).label == label }
            list.performItemClick(list.adapter.getView(i, null, list), i, 0L)
            val ship = { runCatching { StartTest.all(landscape()!!).firstOrNull { kind.isInstance(it) && it.isWorldVisible } as app.landscape.floating.Vessel? }.getOrNull() }
            StartTest.runUntil { !glThread.isAlive || ship() != null }
            // The position is read as soon as the ship shows. A different worldX after 2 s shows
            // that frames kept being drawn, not only that the ship was added.
            val x = ship()?.worldX
            val until = System.currentTimeMillis() + 2_000
            StartTest.runUntil { !glThread.isAlive || System.currentTimeMillis() > until }
            assertTrue("$label: the GL thread ended", glThread.isAlive)
            assertTrue("no $label on the stage", ship() != null && ship()!!.worldX != x)
        }
    }
}
