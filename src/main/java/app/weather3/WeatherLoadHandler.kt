/*
 * Reacts to weather load tasks that WeatherManager reports as finished, once subscribe has
 * registered the listener. A successful current-weather download first corrects the GMT offset
 * from the server time. It then compares location digests with those in LocationRepository and
 * then records the home location's providers. A forecast download only records providers.
 * Providers are recorded only for the fixed home, and only when it matches the first home known to
 * WeatherManager; the step ends with notifyChanged.
 */
package app.weather3

import app.util.Clock
import config.FeatureFlags
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import app.location.LocationRepository
import app.store.CoreModel
import app.util.MathUtil
import report.ErrorReporter
import time.TimeUtils
import yo.core.options.AppOptions
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.event.Event
import util.json.JsonUtils
import rs.core.task.TaskResult
import kotlinx.serialization.json.JsonObject
import kotlin.math.floor

class WeatherLoadHandler {
    /**
     * A single instance is kept in a field so that unsubscribe removes the same object that
     * subscribe added.
     */
    private val listener: ChangeListener<Any> = object: ChangeListener<Any> {
        override fun onEvent(e: Any) {
            handleChange(e as Event)
        }

        fun handleChange(e: Event): Unit {
            // Events must be a TaskResult whose task is a WeatherLoadTask; any other event throws
            // ClassCastException.
            val task = (e as TaskResult).task as WeatherLoadTask
            val request = task.request
            // Failed or cancelled tasks and tasks without a download are ignored. Request ids
            // other than current and forecast do nothing.
            if (task.error != null || task.isCancelled) return
            val downloadTask = task.downloadTask
            if (downloadTask == null) return
            if ("current" == request.requestId) handleCurrentWeather(downloadTask)
            if ("forecast" == request.requestId) handleForecastWeather(downloadTask)
        }
    }

    private fun checkCityDigest(task: WeatherDownloadTask): Unit {
        // Throws IllegalStateException when the download carries no JSON object.
        val json: JsonObject = checkNotNull(task.json?.jsonObject)
        val request = task.getRequest()
        val resolvedId = request.resolvedId
        val info = LocationRepository.findById(resolvedId)
        // When the resolved location is unknown, it is reported and logged to recentsPolicy, and
        // no digest is compared.
        if (info == null) {
            ErrorReporter.put("abstractId", request.abstractId)
            ErrorReporter.put("resolvedId", resolvedId)
            ErrorReporter.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            CoreModel.instance.analytics.recentsPolicy.log(resolvedId, "checkDigestChange")
            return
        }
        val serverInfo = info.getServer()
        val digest = JsonUtils.string(JsonUtils.findObject(json, "location/digest"), "value")
        // The location's own digest is checked before the city branch, which may still return
        // early.
        checkDigest(resolvedId, digest)
        // A location tied to a city also checks that city's digest. A missing city digest is
        // reported and logged instead of compared.
        if (serverInfo.hasCity()) {
            val cityId = checkNotNull(serverInfo.cityId) { "cityId missing" }
            val cityDigest = JsonUtils.string(JsonUtils.findObject(json, "location/cityDigest"), "value")
            if (cityDigest == null) {
                ErrorReporter.put("cityId", cityId)
                ErrorReporter.put("resolvedId", resolvedId)
                ErrorReporter.put("version", FeatureFlags.getAppVersion())
                ErrorReporter.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                CoreModel.instance.analytics.recentsPolicy.log(cityId, "checkDigestChange")
                return
            }
            checkDigest(cityId, cityDigest);
        }
    }

    private fun checkDigest(locationId: String, digest: String?): Unit {
        // Null or empty digests are not compared, so missing server data never counts as a
        // mismatch.
        if (digest == null || "" == digest) return
        val serverInfo = LocationRepository.requireById(locationId)
        val location = serverInfo.getServer()
        // A mismatch is only logged and sent to recentsPolicy; the stored location is not changed
        // here.
        if (location.eDigest != digest) {
            p("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + location.eDigest)
            CoreModel.instance.analytics.recentsPolicy.log(locationId, "newDigestReceivedWithWeather")
        }
    }

    private fun handleCurrentWeather(task: WeatherDownloadTask): Unit {
        // Runs in this order: server time, then digests, then providers. The first two steps
        // return early on their own reported failures. A thrown checkNotNull, however, stops
        // everything after it.
        applyServerTime(task)
        checkCityDigest(task)
        handleWeather("current", task)
    }

    private fun handleForecastWeather(task: WeatherDownloadTask) {
        handleWeather("forecast", task)
    }

    private fun handleWeather(type: String, task: WeatherDownloadTask) {
        val analytics = CoreModel.instance.analytics
        // Nothing is recorded until analytics has a fixed home id.
        if (analytics.fixedHomeId == null) return
        val homeId = analytics.getHomeId()
        if ("2640729" == homeId) {
            ErrorReporter.report(IllegalStateException("Oxford unexpected"))
            return
        }
        // Only downloads for the home location update the providers.
        if (task.getRequest().resolvedId != homeId) return
        val manager = WeatherManager
        var firstHomeProviders = manager.firstHomeProviders
        // Providers are set up lazily for the current home. If they still cannot be set up,
        // nothing is recorded.
        if (firstHomeProviders == null) firstHomeProviders = manager.initFirstHomeProviders(homeId)
        if (firstHomeProviders == null) return
        val firstHomeId = firstHomeProviders.firstHomeId
        // Providers stay bound to the first home; a different later home leaves them untouched.
        if (homeId != firstHomeId) {
            p("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        val serverInfo = LocationRepository.requireById(homeId)
        val location = serverInfo.getServer()
        var serverProviderId = location.getProviderId(type)
        // A provider id equal to the manager's default for this type is stored as null.
        // Otherwise the server's provider id is stored.
        if (manager.defaultProviderId(type) == serverProviderId) {
            p("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        // notifyChanged follows so that listeners of WeatherManager see the new provider id.
        firstHomeProviders.setProviderId(type, serverProviderId)
        manager.notifyChanged()
    }

    private fun applyServerTime(task: WeatherDownloadTask) {
        Clock.threadController().poll()
        if (!task.isSuccess()) return
        val json = checkNotNull(task.json?.jsonObject)
        Clock.threadController().poll()
        val localGmtMiliseconds = Clock.now()
        val serverGMTMiliseconds = TimeUtils.parseTime(JsonUtils.string(json, "serverTime"))
        if (TimeUtils.isUnset(serverGMTMiliseconds)) {
            ErrorReporter.put("json", JsonUtils.toJsonString(json))
            ErrorReporter.report(IllegalStateException("serverTime is NaN"))
            return
        }
        // Both times are floored to whole minutes before subtracting, then rounded to half hours.
        // For example, a server time 50 minutes ahead gives 50 / 30 ≈ 1.67, which rounds to 2,
        // times 30 is 60.
        val diffGMTMinutes =
            floor(serverGMTMiliseconds / 60000.0).toLong() - floor(
                localGmtMiliseconds / 60000.0
            ).toLong()
        // difference rounded to whole half hours
        var deltaInMin = MathUtil.roundToInt(diffGMTMinutes.toInt() / 30f)
        deltaInMin *= 30
        // A rounded difference that differs from the current offset replaces it, is stored in
        // AppOptions, and the options are saved. A matching offset changes nothing.
        if (TimeUtils.gmtOffset() != deltaInMin) {
            severe(
                "Significant GMT difference between this computer and Examplesoft server.\n" +
                        "delta: " + deltaInMin + " min, gmt correction: " + deltaInMin + " min\n" +
                        "serverGmt=" + serverGMTMiliseconds + "\n" +
                        "localGmt=" + localGmtMiliseconds
            )
            TimeUtils.setGmtOffset(deltaInMin)
            AppOptions.instance.setGmtCorrection(deltaInMin)
            CoreModel.instance.options.save()
        }
    }

    fun subscribe() {
        // Until this is called, finished tasks are not handled at all.
        WeatherManager.taskFinishedEvent.add(listener)
    }

    fun unsubscribe() {
        WeatherManager.taskFinishedEvent.remove(listener)
    }
}
