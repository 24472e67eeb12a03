/*
 * Downloads the weather record for one location and picks out a single alert by id for display.
 * requestAlert stores both ids and starts a DownloadTask whose finish callback runs loadAlert.
 * loadAlert publishes the whole alert report through reportFlow, the report's source through
 * subtitleFlow and the matching alert through the alert property. It then marks that alert read in
 * WeatherManager's alert storage. After onDispose sets the disposed flag, a download that finishes
 * late publishes nothing.
 */
package app.stations

import app.weather3.WeatherManager
import report.ErrorReporter
import alerts.AlertReport
import alerts.WeatherAlert
import weather.DownloadTask
import weather.WeatherCacheRecordBase
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.task.Task2
import rs.lib.mp.ui.Actor
import i18n.Localizer

class WeatherAlertsScreen : Actor() {
    private var alertId: String? = null
    private var abstractId: String? = null

    var alert: WeatherAlert? = null
        private set

    private var disposed = false
    val reportFlow = EventDispatcher<AlertReport?>()

    val title = Localizer.get("Weather Alerts")
    val subtitleFlow = BooleanProperty<String?>(null)

    private fun loadAlert(task: Task2?, alertId: String) {
        val record = (task as DownloadTask).record
        // This check comes after the record is read but before any flow is touched.
        if (disposed) return
        // The subtitle is cleared first, so a load that stops at a null record or report leaves no
        // source from an earlier request.
        subtitleFlow.set(null)

        if (record == null) {
            ErrorReporter.log(IllegalStateException("record is null"))
            return
        }
        val report = (record as WeatherCacheRecordBase).alertReport
        val alert = report?.alerts?.firstOrNull { it.id == alertId }
        this.alert = alert

        // The report is dispatched even when it is null, so listeners receive the missing report
        // before the error is logged.
        reportFlow.dispatch(report)
        if (report == null) {
            ErrorReporter.log(IllegalStateException("alertReport is null"))
            return
        }

        subtitleFlow.set(report.header?.source)

        val storage = WeatherManager.alertStorage

        // Logs and returns when no alert matched, after the report and subtitle were already published.
        if (alert == null) {
            ErrorReporter.log(IllegalStateException("alert is null"))
            return
        }
        // Upserting returns the stored alert. That alert is marked read and flushed on its own
        // before the storage as a whole is flushed.
        var storeAlert = storage.upsertAlert(alert)

        storeAlert.setRead(true)

        storeAlert.flushChanges()

        storage.flushChanges()
    }

    fun requestAlert(
        abstractId: String,
        alertId: String,
    ) {
        this.abstractId = abstractId
        this.alertId = alertId

        val request = WeatherManager.buildRequest(abstractId, "current")
        val task: Task2 = DownloadTask(request)
        task.setOnFinishCallbackFun {
            loadAlert(it.task, alertId)
        }

        task.start()
    }

    override fun onDispose() {
        disposed = true
    }
}
