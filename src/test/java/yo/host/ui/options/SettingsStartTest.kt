package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import app.navigation.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.ui.settings.AboutActivity
import yo.ui.settings.UnitsSettingsActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.wallpaper.WallpaperSettingsActivity

/** The settings, as a user reaches them from the main screen's menu, their rows tapped as views. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SettingsStartTest {
    companion object {
        /** The main screen, its menu's Settings item tapped once it has loaded: the main and the settings screens. */
        fun openSettings(): Pair<MainActivity, Activity> {
            StartTest.prepare()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StartTest.runUntil { main.findViewById<View>(R.id.main_content) != null }
            val fragment = main.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
            // the menu is drawn on the GL stage: the main window has its GL thread and has started
            StartTest.runGlThreadIn(main) { fragment.win }
            StartTest.runUntil { fragment.win.isStarted() }
            fragment.openOptionsActivity()
            return main to start(main).get()
        }

        /** The screen that [from] started last, made and shown as the system does. */
        fun start(from: Activity): ActivityController<Activity> {
            val intent = shadowOf(from).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(cls, intent).setup()
            StartTest.runUntil { list(screen.get()) != null || screen.get().findViewById<View>(R.id.root) != null }
            return screen
        }

        private fun list(activity: Activity) = ((activity as? FragmentActivity)?.supportFragmentManager
            ?.findFragmentById(R.id.fragment_container) as? PreferenceFragmentCompat)?.listView?.takeIf { it.childCount > 0 }

        /** The row of [key], scrolled to. */
        fun row(activity: Activity, key: String): View {
            val list = list(activity)!!
            val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
            list.scrollToPosition(position)
            StartTest.runUntil { list.findViewHolderForAdapterPosition(position) != null }
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }

        /** Taps the row of [key] as a view. */
        fun tap(activity: Activity, key: String) = assertTrue(key, row(activity, key).performClick())

        /** The system hands [from]'s result, on closing, to [to], which started it as [cls]. */
        fun answer(from: Activity, to: Activity, cls: Class<*>) {
            assertTrue(from.isFinishing)
            shadowOf(to).receiveResult(Intent(to, cls), shadowOf(from).resultCode, null)
        }
    }

    @Test
    fun eachSettingsRowOpensItsScreenOrChangesItsOption() {
        val (main, settings) = openSettings()
        for ((key, cls) in listOf(
            "notification" to NotificationSettingsActivity::class.java, "wallpaper" to WallpaperSettingsActivity::class.java,
            "alarm_clock" to AlarmListActivity::class.java, "weather" to WeatherSettingsActivity::class.java,
            "units" to UnitsSettingsActivity::class.java, "advanced" to AdvancedActivity::class.java,
            "widgets" to WidgetSettingsActivity::class.java, "about" to AboutActivity::class.java,
        )) {
            tap(settings, key)
            assertEquals(key, cls.name, shadowOf(settings).nextStartedActivity?.component?.className)
        }
        val parallax = AppOptions.getParallax().isEnabled
        tap(settings, "parallax_effect")
        assertEquals(!parallax, AppOptions.getParallax().isEnabled)
        val fullScreen = AppOptions.isFullScreen()
        tap(settings, "full_screen")
        assertEquals(!fullScreen, AppOptions.isFullScreen())
        // the free edition keeps the links bar: its switch goes back on
        tap(settings, "show_copyright_bar")
        assertTrue(UiOptions.toShowCopyrightBar)
        val seekBar = row(settings, "sound").findViewById<SeekBar>(R.id.seekBar)
        // a drag of the volume bar: the volume is stored when the finger lifts
        shadowOf(seekBar).onSeekBarChangeListener.apply {
            onStartTrackingTouch(seekBar)
            seekBar.progress = 30
            onStopTrackingTouch(seekBar)
        }
        assertEquals(0.3f, SoundOptions.volume, 0.001f)

        // the Units screen's rows are live: a unit picked from a row's list shows on the row
        tap(settings, "units")
        val units = start(settings).get()
        val summary = { row(units, "temperature").findViewById<TextView>(android.R.id.summary).text.toString() }
        val before = summary()
        tap(units, "temperature")
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val pick = (0 until choices.count).first { choices.adapter.getItem(it).toString() != before }
        choices.performItemClick(null, pick, pick.toLong())
        StartTest.runUntil { summary() != before }
        assertEquals(choices.adapter.getItem(pick).toString(), summary())

        // Rate closes the settings; the main screen opens the store page
        tap(settings, "rate")
        answer(settings, main, SettingsActivity::class.java)
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.contains("play.google.com"))
    }
}
