/*
 * Downloads current weather for a location to get its alert report, publishes the report and its
 * source header, and stores each non-ignored alert as read. The finish callback does nothing once
 * onDispose has set isDisposed.
 */
package app.stations

import report.ErrorReporter
import i18n.Localizer
import app.weather3.WeatherManager
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.lib.mp.ui.Actor
import weather.AlertCacheRecord
import weather.DownloadTask

class WeatherAlertsViewModel : Actor() {
    val alertRecords: EventDispatcher<Any?> = EventDispatcher<Any?>()

    private val title = Localizer.translate("Weather Alerts")

    val alertDescription = BooleanProperty<String?>(null)

    private var isDisposed = false
    private var locationId: String? = null

    fun getTitle(): String = title


    fun loadAlerts(abstractId: String) {
        this.locationId = abstractId
        val request = WeatherManager.buildRequest(abstractId, "current")
        val task = DownloadTask(request)
        task.setOnFinishCallbackFun { e ->
            val task = e.task as DownloadTask
            val record = task.record
            // Results that arrive after disposal are dropped before any property is touched.
            if (isDisposed) return@setOnFinishCallbackFun
            alertDescription.setValue(null)
            if (record == null) {
                ErrorReporter.report(IllegalStateException("record is null"))
                return@setOnFinishCallbackFun
            }
            // The cast throws if the record is not an AlertCacheRecord.
            val alertReport = (record as AlertCacheRecord).alertReport
            // The report is dispatched before the null check, so listeners can receive null.
            alertRecords.dispatch(alertReport)
            if (alertReport == null) {
                ErrorReporter.report(IllegalStateException("alertReport is null"))
                return@setOnFinishCallbackFun
            }

            alertDescription.setValue(alertReport.getHeader()?.getSource())
            val storage = WeatherManager.alertStorage
            val alerts = alertReport.getAlerts()
            // Each alert is upserted, marked read and flushed on its own, then the storage is
            // flushed once.
            for (v3WeatherAlert in alerts) {
                if (v3WeatherAlert.isIgnored()) continue
                val weatherAlert = storage.upsertAlert(v3WeatherAlert)
                weatherAlert.setRead(true)
                weatherAlert.flushChanges()
            }
            storage.flushChanges()
        }
        task.start()
    }

    override fun onDispose() {
        isDisposed = true
    }
}
