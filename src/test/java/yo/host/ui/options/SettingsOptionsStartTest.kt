/*
 * Checks that notification, wallpaper and widget choices made on their settings screens are saved
 * and then read back from the options file. It reaches each screen through the `SettingsStartTest`
 * helpers and records each option before toggling it once. It stops the screens and waits until
 * the file names all three sections. It then puts the recorded values back and runs
 * `OptionsLoadTask`. Each option must then come back as the negation of its recorded value.
 */
package yo.host.ui.options

import android.view.View
import app.alarm.NotificationOptions
import app.alarm.WallpaperOptions
import app.alarm.WidgetsOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R
import yo.core.options.OptionsLoadTask
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsStartTest.Companion.openSettings
import yo.host.ui.options.SettingsStartTest.Companion.start
import yo.host.ui.options.SettingsStartTest.Companion.tap
import yo.lib.mp.model.YoModel
import yo.activity.StartTest

/** Notification, wallpaper and widget choices made in the settings go to options.js and come back from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SettingsOptionsStartTest {
    @Test
    fun notificationWallpaperAndWidgetChoicesAreStoredAndReadBack() {
        val (_, settings) = openSettings()
        tap(settings, "notification")
        // Called right after `tap`, so it builds the screen that this tap started.
        val notifications = start(settings)
        // Read before the tap, so the value expected after the reload is its negation.
        val forecast = NotificationOptions.isForecastEnabled
        tap(notifications.get(), "show_forecast")
        tap(settings, "wallpaper")
        val wallpaper = start(settings)
        val darkGlass = WallpaperOptions.isDarkGlass
        tap(wallpaper.get(), "darkGlass")
        tap(settings, "widgets")
        val widgets = start(settings)
        val boldFont = WidgetsOptions.widgetsOptions.boldFont
        // The bold font control is clicked by its view id, not tapped as a preference row by key.
        widgets.get().findViewById<View>(R.id.bold_font).performClick()
        // the screens save as they leave the foreground
        for (screen in listOf(notifications, wallpaper, widgets)) screen.pause().stop()
        val file = File(YoModel.options.getFilePath())
        // True only when the file exists and its text holds each key in quotes, e.g. `"wallpaper"`
        // with the quotes.
        val stored = { listOf("notification", "wallpaper", "widgets").all { file.exists() && file.readText().contains("\"$it\"") } }
        StartTest.runUntil(stored)
        // This repeats the check with the file's text as the message, so a failed wait shows what
        // was written.
        assertTrue(file.readText(), stored())

        // a restart: the options as they were before the choices and not loaded yet, then the file read
        YoModel.options.isLoaded = false
        // Putting the recorded values back means only the file read can make the assertions below
        // pass.
        NotificationOptions.isForecastEnabled = forecast
        WallpaperOptions.isDarkGlass = darkGlass
        WidgetsOptions.widgetsOptions.boldFont = boldFont
        val load = OptionsLoadTask()
        load.start()
        StartTest.runUntil { load.isFinished }
        // Each option got one toggle, so a recorded `false` must come back as `true`.
        assertEquals(!forecast, NotificationOptions.isForecastEnabled)
        assertEquals(!darkGlass, WallpaperOptions.isDarkGlass)
        assertEquals(!boldFont, WidgetsOptions.widgetsOptions.boldFont)
    }
}
