package app.navigation

import android.content.Intent
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.app.R

/** The main screen's menu, opened from the header's menu button: its items and what each runs. */
class MainMenuStartTest : MainScreenStart() {
    @Test
    fun theHeaderMenuListsItsItemsAndEachRunsItsAction() {
        val activity = startMainScreen()
        val main = fragment(activity)
        StartTest.runUntil { main.win.getWindowModel().model.mainInfo?.hasRadar() == true }
        // the radar's tile server is a setting (the debug options' map server): this machine
        yo.lib.mp.model.options.DebugOptions.mapServerUrl = "http://localhost:${server.port}/radar"
        val app = shadowOf(RuntimeEnvironment.getApplication())
        fun openMenu(): View {
            // a tap while the stage is still busy may be lost: tap again after 10 s, as a user would
            for (attempt in 1..3) {
                tap(main, main.win.glView.screen.header.secondaryButton)
                val until = System.currentTimeMillis() + 10_000
                StartTest.runUntil { app.latestPopupWindow?.isShowing == true || System.currentTimeMillis() > until }
                if (app.latestPopupWindow?.isShowing == true) break
            }
            return app.latestPopupWindow.contentView
        }
        /** What [click] opened: the activity started (its class, or its action and data's scheme) or the dialog shown. */
        fun outcome(click: (View) -> Unit): String? = runCatching {
            click(openMenu())
            val dialog = { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            val organizer = { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.takeIf { it.isVisible } }
            StartTest.runUntil { app.peekNextStartedActivity() != null || dialog() != null || organizer() != null }
            val intent = app.nextStartedActivity
            (intent?.component?.className ?: intent?.let { it.action + " " + it.data?.scheme } ?: dialog()?.javaClass?.simpleName ?: organizer()?.javaClass?.simpleName)
                .also { dialog()?.dismiss(); app.latestPopupWindow?.dismiss() }
        }.getOrElse { it.printStackTrace(System.out); "error: $it" }
        fun item(label: String) = outcome { menu ->
            val list = menu.findViewById<ListView>(R.id.overflow_menu_list)
            val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.menu2.MenuItem2).label }
            check(label in items) { "$label not in $items" }
            list.performItemClick(list.adapter.getView(items.indexOf(label), null, list), items.indexOf(label), 0L)
        }
        val seen = listOf("Settings", "Weather", "Set As Wallpaper", "Radar", "Rate YoWindow", "Problem?", "Landscape").associateWith { item(it) } +
            mapOf(R.id.alarm to "Alarm Clock", R.id.surprise to "Surprises").map { (id, label) -> label to outcome { it.findViewById<View>(id).performClick() } }
        assertEquals(mapOf("Settings" to yo.host.ui.options.SettingsActivity::class.java.name, "Weather" to yo.ui.settings.WeatherSettingsActivity::class.java.name,
            "Set As Wallpaper" to yo.wallpaper.WallpaperSettingsActivity::class.java.name, "Radar" to yo.radar.RadarActivity::class.java.name,
            "Rate YoWindow" to "android.intent.action.VIEW https", "Problem?" to "AlertDialog", "Landscape" to "LandscapeOrganizerFragment",
            "Alarm Clock" to yo.host.ui.alarm.AlarmListActivity::class.java.name, "Surprises" to "AlertDialog"), seen)
        // Share: the chooser of a SEND intent with the captured screen's image
        openMenu().findViewById<ListView>(R.id.overflow_menu_list).let { list ->
            val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.menu2.MenuItem2).label == "Share" }
            list.performItemClick(list.adapter.getView(i, null, list), i, 0L)
        }
        val send = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().startsWith("content://yo.app.fileprovider/"))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" " + yo.lib.mp.model.StoreUtil.getProductPageUrl()))
        // Update Weather (the menu's refresh button) loads the location's weather again
        val loads = mutableListOf<rs.core.task.Task2>()
        main.win.getWindowModel().model.forecastState.taskEvent.add { loads.add((it as rs.core.task.TaskResult).task) }
        openMenu().findViewById<View>(R.id.refresh).performClick()
        StartTest.runUntil { loads.isNotEmpty() && loads.all { it.isFinished } }
        assertTrue(loads.isNotEmpty() && loads.all { it.isSuccess() })
        // a new variant is the one the items are built with: variant 2 (landscape) lists Report Weather
        val menu = main.getOverflowMenuController().menuViewModel.apply { setVariant(2) }
        assertTrue(menu.getItems().any { it.itemId == "report_weather" })
    }
}
