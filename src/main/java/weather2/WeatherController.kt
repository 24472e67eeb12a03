/*
 * Rotates through a fixed array of scenes: each tick cancels the running scene and starts the next
 * one, wrapping back to the first. On construction it looks up the "ru" locale, keeps it for
 * scenes to look up city names, and starts loading it. It also queues a clock-thread task that
 * renames the main location from that locale and notifies the location manager.
 */
package weather2

import app.locale.LocalizedCities
import app.location.LocationSelector
import app.task2.AppWindow
import app.util.Clock
import script2.Script
import yo.lib.mp.model.YoModel

class WeatherController(win: AppWindow) {
    val window: AppWindow
    private val delayMs: Long = 5000
    private val tasks = arrayOf<Script>(VillageScene(this))
    private var taskIndex = 0
    private var currentTask: Script? = null
    var localization: LocalizedCities.LocaleEntry

    init {
        window = win
        val model = win.viewState.model
        val locale = LocalizedCities.instance.findLocale("ru")
        // The location name is set from Clock.threadController() rather than inline.
        Clock.threadController().enqueue { updateLocationName(model, locale) }
        localization = locale
        // Loads the locale with a callback that does nothing.
        LocalizedCities.instance.loadLocale(locale, ::noop)
    }

    private fun updateLocationName(model: LocationSelector, locale: LocalizedCities.LocaleEntry) {
        val info = checkNotNull(model.mainInfo)
        // checkNotNull throws if the main info or the city name for key "10" is missing.
        info.name = checkNotNull(locale.cityNames["10"])
        info.apply()
        val locationManager = YoModel.locationManager
        locationManager.notifyChanged()
        locationManager.dispatch()
    }

    private fun noop() {}
    fun tick() {
        runNextTask()
    }

    private fun runNextTask() {
        val current = currentTask
        current?.cancel()
        // Wraps to the first scene; with one scene, every tick cancels VillageScene and starts it
        // again.
        if (taskIndex == tasks.size) {
            taskIndex = 0
        }
        val next = tasks[taskIndex]
        next.start()
        currentTask = next
        taskIndex++
    }
}
