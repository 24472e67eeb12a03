package app.measure

import android.content.Context

/**
 * The controller of the temperature-leap notification ("Warming expected tomorrow", built by
 * LeapInfoBuilder). The host makes it once loaded and starts it unless background work is off, in
 * which case it cancels the scheduled check, the unique work "temperature_change_check". The check
 * itself (which forecast change counts as a leap, and when it runs) is shown in no file of the
 * project, so start() schedules nothing.
 */
class TemperatureLeapNotificationController(private val context: Context) {
    fun start() {
    }
}
