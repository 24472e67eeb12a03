/*
 * Uploads one user weather report as one-time background work. enqueue turns ReportData into work
 * input and schedules it to run only on a connected network. startWork returns a future and defers
 * twice through AppHost.whenReady: the first step stores the completer, and the second runs
 * sendReport. sendReport flattens the input into string request parameters, adds the server
 * request parameters and the client id, and passes them to a ReportSender whose callback resolves
 * the future with success or failure. Cancelling the future aborts the in-flight send call.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.background.AppHost
import config.FeatureFlags
import app.location.LocationManager2
import app.http.transfer.InternetLockManager
import report.ReportSender
import app.server.ServerUrlConfig
import app.util.DeferredTask
import time.TimeUtils.formatTime as formatUtc
import com.google.common.util.concurrent.ListenableFuture
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import rs.core.MpLogger
import rs.core.p

class ReportWeatherWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Handle of the in-flight send, kept so cancelSendCall can abort it when the work's future is
     * cancelled; it is null before sending and after cancellation.
     */
    private var sendCall: ReportSender.Call? = null
    /**
     * Resolves the future returned by startWork; CompleterRunnable assigns it before sendReport
     * can read it on either the locked path or the callback path.
     */
    private lateinit var myCompleter: Completer<Result>

    // Converts a work data value to the string form sent to the server
    private fun formatValue(key: String, value: Any): String {
        // Keys are checked before types, so lat, lon and utc_observed get their own formatting;
        // lat and lon would otherwise fall into the generic Double branch, and a formatter that
        // returns null yields an empty string.
        if (key == "lat") {
            return LocationManager2.formatLatitude(value as Double) ?: ""
        }
        if (key == "lon") {
            return LocationManager2.formatLongitude(value as Double) ?: ""
        }
        if (key == "utc_observed") {
            return formatUtc(value as Long) + "Z"
        }
        if (value is Double) {
            return LocationManager2.formatCoordinate(value) ?: ""
        }
        if (value is Int) {
            return value.toString()
        }
        if (value is Float) {
            return value.toString()
        }
        // Any other type, such as a Long under a key other than utc_observed or a Boolean, makes
        // sendReport throw instead of sending.
        if (value !is String) {
            throw IllegalArgumentException("Unexpected parameter " + key)
        }
        return value
    }

    private fun sendReport(b: Data) {
        // gmtMillis is used only for the log line below.
        val gmtMillis = ReportData.fromData(b).gmtMillis()
        p("ReportWeatherWorker", "send: gmt=" + formatUtc(gmtMillis))
        val values: Map<String, Any?> = b.keyValueMap
        val pairs: MutableMap<String, Any> = LinkedHashMap()
        // Skip missing and NaN values and the holdFor entry
        for (entry in values.entries) {
            val value = entry.value
            if (value == null
                || (value is Float && java.lang.Float.isNaN(value))
                || (value is Double && java.lang.Double.isNaN(value))
            ) {
                continue
            }
            if (entry.key == "holdFor") continue
            pairs[entry.key] = value
        }
        // Formatting runs after filtering, so formatValue never sees null or NaN; pairs is
        // insertion-ordered and associate keeps that order.
        val map: MutableMap<String, String> = pairs.entries.associate { it.key to formatValue(it.key, it.value) }.toMutableMap()
        // Server request parameters are written after the report values, so a key present in both
        // takes the server value; a null value is sent as the literal text null.
        for (key in ServerUrlConfig.requestParams.keys()) {
            var value = ServerUrlConfig.requestParams.get(key)
            if (value == null) {
                value = "null"
            }
            map[key] = value
        }
        // cid is written last and overrides any cid taken from the report or from the request
        // parameters.
        map["cid"] = ServerUrlConfig.clientId

        // While internet access is locked nothing is sent and the work asks for a retry, which
        // follows the exponential backoff set in enqueue, starting at 5 minutes.
        if (InternetLockManager.isLocked()) {
            p("ReportWeatherWorker", "send: InternetAccessLock")
            myCompleter.set(Result.retry())
            return
        }
        val reportSender: ReportSender = ReportSender()
        // The listener completes the future, so this method returns before the send result is
        // known.
        reportSender.listener = ::onSendResult
        this.sendCall = reportSender.send(map)
    }

    /**
     * First deferred step: it stores the completer on the worker and then queues CompleterTask
     * through AppHost.whenReady.
     */
    class CompleterRunnable(
        private val worker: ReportWeatherWorker,
        private val completer: Completer<ListenableWorker.Result>
    ) : DeferredTask {
        override fun run() {
            worker.myCompleter = completer
            AppHost.whenReady(CompleterTask(worker, completer))
        }
    }

    /**
     * Second deferred step; sendReport reads myCompleter, which is why CompleterRunnable must
     * assign it first.
     */
    class CompleterTask(
        private val worker: ReportWeatherWorker,
        private val completer: Completer<ListenableWorker.Result>
    ) : DeferredTask {
        override fun run() {
            worker.sendReport(worker.inputData)
        }
    }

    private fun cancelSendCall() {
        if (this.sendCall != null) {
            this.sendCall!!.cancel()
            this.sendCall = null
        }
    }

    /**
     * When MpLogger.rd is set, the outcome is also shown as a toast; a failed send ends the work
     * as failure rather than retry, so it is not run again.
     */
    private fun onSendResult(success: Boolean) {
        if (MpLogger.rd) {
            val msg = "User weather send success=" + success
            Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
        }
        myCompleter.set(if (success) Result.success() else Result.failure())
    }

    override fun startWork(): ListenableFuture<Result> {
        p("ReportWeatherWorker", "startWork:")
        val call = this
        val result = CallbackToFutureAdapter.getFuture { completer: Completer<Result> -> AppHost.whenReady(CompleterRunnable(call, completer)) }
        // Runs on the main executor once the future settles; only cancellation aborts a pending
        // send call.
        result.addListener({
            if (result.isCancelled) {
                call.cancelSendCall()
            }
            if (result.isDone) p("ReportWeatherWorker", "done")
        }, WorkerExecutors.mainExecutor)
        return result
    }

    companion object {
        /**
         * Schedules the report after a 1-second delay under a unique name with REPLACE, so a newer
         * report replaces one that is still pending; nothing is enqueued when
         * FeatureFlags.workEnabled is false.
         */
        fun enqueue(context: Context, data: ReportData) {
            p("ReportWeatherWorker", "enqueue")
            MpLogger.rd
            val workManager: WorkManager = WorkManager.getInstance(context)
            val constraints: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inputData: Data = data.toWorkData()
            val request = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            if (FeatureFlags.workEnabled) {
                workManager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, request)
            }
        }

        /**
         * Cancels by the same unique name that enqueue uses.
         */
        fun cancel(context: Context) {
            p("ReportWeatherWorker", "cancel")
            WorkManager.getInstance(context).cancelUniqueWork("SendWeatherWorker")
        }
    }
}
