/*
 * Walks from the main screen's wallpaper entry to the system chooser. The fragment starts
 * WallpaperSettingsActivity for a result. That screen is built from the started intent and its
 * "set_as_wallpaper" row clicked. Its result code goes back to the main activity, which must start
 * ACTION_CHANGE_LIVE_WALLPAPER naming this package's Wallpaper service.
 */
package yo.wallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.preference.Preference
import app.navigation.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/** The menu's wallpaper item: its settings' "Set As Wallpaper" starts the system's live-wallpaper screen for the app's wallpaper. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SetAsWallpaperStartTest {
    @Test
    fun setAsWallpaperStartsTheSystemsScreenForTheAppsWallpaper() {
        StartTest.prepare()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // what a device has: the system's live-wallpaper screen
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "LiveWallpaperChange" } })
        val fragment = { home.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment }
        StartTest.runGlThreadIn(home) { fragment().win }
        // the menu's "wallpaper" item (the menu opens over the landscape, which the start does not show yet)
        fragment().openLiveWallpaperSettings()
        val opened = shadowOf(home).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java, opened).setup().get()
        val row = { (settings.getCurrentFragment() as? WallpaperSettingsActivity.MyFragment)?.findPreference<Preference>("set_as_wallpaper") }
        // The preference row is looked up again on each poll, as the fragment may not hold it yet.
        StartTest.runUntil { row()?.title == "Set As Wallpaper" }
        row()!!.performClick()
        assertEquals(7, shadowOf(settings).resultCode)
        // The same code, 7, goes back unchanged and with no data intent, as the system would hand
        // it on.
        shadowOf(home).receiveResult(opened, 7, null)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        assertEquals(ComponentName(home.packageName, Wallpaper::class.java.name),
            chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))
    }
}
