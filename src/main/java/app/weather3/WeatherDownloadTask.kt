/*
 * Downloads weather data for one WeatherRequest as a JSON task. The constructor opens an optional
 * TransferTrace, marks the task manual when the request is saved, and builds the full URL once
 * through composeUrl. doStart asks WeatherManager to check for duplicates before the base start
 * runs. doFinish reports the task to WeatherManager and closes the trace. doJsonComplete rejects a
 * response whose root is not an object or lacks a parsable weather/updateTime value.
 */
package app.weather3

import app.server.ServerUrlConfig
import app.http.transfer.TransferTrace
import app.init.AppInitializer
import report.ErrorReporter
import kotlinx.serialization.json.jsonObject
import i18n.Localizer
import kotlinx.serialization.json.JsonObject
import rs.core.MpLogger
import rs.core.RsError
import rs.core.json.JsonTask
import util.json.JsonUtils
import rs.core.task.TaskResult
import time.TimeUtils

class WeatherDownloadTask(private val request: WeatherRequest) : JsonTask() {
    companion object {
        /**
         * Builds the URL by plain string concatenation in a fixed order; values are appended as
         * given, without encoding.
         */
        private fun composeUrl(request: WeatherRequest, transferTraceHeader: String?): String {
            // The bare "gn:" id is reported with the id attached, but the URL is still built.
            if (request.resolvedId == "gn:") {
                ErrorReporter.setExtra("locationId", request.resolvedId)
                ErrorReporter.report(IllegalArgumentException("unexpected locationId"))
            }

            var url = ServerUrlConfig.buildWimoUrl(null)

            url += "?"
            url += "request=" + request.requestId
            url += "&location=" + request.resolvedId
            // A provider is added only when a cache key field exists; a forecast request with the
            // nowcasting provider throws IllegalStateException through error().
            if (request.getCacheKeyField() != null) {
                url += "&provider=" + request.getCacheKeyField()

                if (request.requestId == "forecast") {
                    if (request.getCacheKeyField() == "foreca-nowcasting") {
                        error("nowcasting in forecast request")
                    }
                }
            }

            if (request.stationId != null) {
                url += "&station=" + request.stationId
            }

            // Copying into a new map keeps the added flags out of request.params; since it is a
            // HashMap, these parameters appear in no fixed order.
            val params: MutableMap<String, String> = HashMap()
            params.putAll(request.params)

            if (request.ignoreServerCache) {
                params["force_update"] = true.toString()
            }

            if (request.isCacheEnabled) {
                params["no_cache"] = app.util.CacheBuster.nonce()
            }

            for (entry in params.entries) {
                val key = entry.key
                val value = entry.value
                url += "&$key=$value"
            }

            // Server extra parameters
            val extra = ServerUrlConfig.requestParams
            // A key with a null value is appended as a bare flag.
            for (key in extra.keys()) {
                val value = extra.get(key)
                url += if (value != null) {
                    "&$key=$value"
                } else {
                    "&$key"
                }
            }

            val serverVersion = ServerUrlConfig.version
            // Version 0 omits the version parameter. Any version below 4 also adds the output
            // format; for example, version 3 gives "&version=3&output=json&format=2".
            if (serverVersion != 0) {
                url += "&version=$serverVersion"
            }

            if (request.forceUpdate) {
                url += "&background"
            }

            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem
            }

            if (serverVersion < 4) {
                url += "&output=json&format=2"
            }

            val manual = request.saved
            if (manual) {
                url += "&manual"
            }

            // The client id parameter is appended verbatim, so any separator must already be part
            // of it.
            url += ServerUrlConfig.clientIdParam

            return url
        }
    }

    fun getRequest() = request


    private val trace: TransferTrace?
    private val logTag: String

    /**
     * Left empty, so every log call in this class produces no output.
     */
    override fun log(message: String) {
        // Logging is suppressed for this task.
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")

        // checkNotNull throws if the task completed without parsed JSON.
        val root = checkNotNull(json)
        if (root !is JsonObject) {
            ErrorReporter.report(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
            return
        }


        // The value is read from root, then "weather", then "updateTime", then "value"; a missing
        // step leaves the time unset.
        val updateTime = JsonUtils.findObject(root.jsonObject, "weather/updateTime")
        val updateTimeString = JsonUtils.findString(updateTime, "value")
        val gmt = TimeUtils.parseTime(updateTimeString)

        if (TimeUtils.isUnset(gmt)) {
            ErrorReporter.setExtra("updateTimeString", updateTimeString)
            ErrorReporter.setExtra("url", url)
            val e = IllegalStateException("updateTime missing")
            // In rd mode the exception is thrown instead of reported, so it surfaces at once.
            if (MpLogger.rd) {
                throw e
            }
            ErrorReporter.report(e)
            errorFinish(RsError("error", Localizer.translate("Update error")))
            return
        }

    }

    override fun doStart() {
        log("doStart(), url=$url")

        // The duplicate check runs before super.doStart, that is, before the base task starts.
        WeatherManager.checkDuplicate(this)
        super.doStart()
    }

    override fun doFinish(e: TaskResult) {
        log("doFinish()")

        super.doFinish(e)

        // These run after the base class has finished the task, so WeatherManager and the trace
        // see its final success and error.
        WeatherManager.recordTaskResult(this)

        trace?.finish(isSuccess(), error)
    }


    init {
        val factory = TransferTrace.getFactory()
        trace = factory?.create("WeatherDownloadTask, request=$request")
        setManual(request.saved)

        val headerX = trace?.getHeader()
        // A trace header containing '#' makes check throw IllegalStateException.
        check(headerX == null || !headerX.contains("#"))
        // The URL is fixed here for the task's lifetime; later changes to the request or to
        // ServerUrlConfig are not picked up.
        url = composeUrl(request, headerX)

        logTag = "WeatherDownloadTask@" + hashCode()
    }
}
