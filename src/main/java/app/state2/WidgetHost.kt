/*
 * Keeps one WidgetController per app widget id and drives their lifecycle. Controllers are created
 * from stored WidgetInfo during restoreAll, when a widget is first seen, or when configuration
 * finishes. Each path first checks that the widget's location resolves in LocationRepository, and
 * otherwise reports the gap and in some paths queues a download. Registering a controller lazily
 * registers a single broadcast receiver that routes refresh intents to the matching controller,
 * and dispatches the widget id on events. restoreAll must run on the main thread after the host
 * model has loaded.
 */
package app.state2

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.SparseArray
import androidx.core.content.ContextCompat
import app.background.AppHost
import app.location.CityIdResolver as LocationIdUtils
import app.location.LocationRepository
import app.ui.intent.DimensionUtils
import app.widget.MiniWidgetController
import app.widget.NanoWidgetController
import app.widget4.ForecastWidgetController
import clockwidget.ClockWidgetController
import debug.Assert
import yo.widget.inspector2.InspectorWidgetController
import app.util.AdsState as AssertReporter
import runtime.AppRuntime
import logging.Logger
import analytics.Analytics
import report.ErrorReporter
import rs.core.event.EventDispatcher
import rs.core.p
import yo.app.R
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo

class WidgetHost(private val context: Context) {
    /**
     * Receives the widget id each time a controller is registered. Removal dispatches nothing.
     */
    @JvmField
    var events = EventDispatcher<Int>()
    /**
     * Keyed by app widget id. createWidgetController and onWidgetConfigFinish only register a
     * controller for an id that has none yet.
     */
    private val controllers = SparseArray<WidgetController>()
    /**
     * Becomes true once restoreAll finishes and is never reset.
     */
    private var restored = false
    /**
     * Null until the first registration. After that this class never replaces or unregisters it.
     */
    private var receiver: BroadcastReceiver? = null

    fun afterChange() {
    }

    /** The widget settings screen stops (WidgetSettingsActivity): what the host does then is shown nowhere (README). */
    fun onStop() {
    }

    /**
     * Returns null and creates nothing for provider -1, for an id that already has a controller,
     * or for a location that does not resolve. A missing WidgetInfo is first created with "#home"
     * and added to settings, so that entry stays even when null is returned for a missing
     * location. The returned controller is registered but not started.
     */
    fun createWidgetController(context: Context, providerId: Int, widgetId: Int): WidgetController? {
        if (Logger.enabled) p("widgetCreated(), widgetId=$widgetId")
        if (providerId == -1) {
            Logger.warn("WidgetHost.widgetCreated(), providerId is -1, skipped")
            return null
        }
        var controller = controllers[widgetId]
        if (controller != null) {
            Logger.warn(
                "WidgetHost.widgetCreated(), widgetController already exists, widgetId="
                        + widgetId
                        + ", skipped"
            )
            return null
        }
        val host = AppHost.model
        val settings = host.widgetSettings
        var widgetInfo = settings.getWidgetInfo(widgetId)
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(widgetId, providerId, "#home")
            settings.addWidgetInfo(widgetInfo)
        }

        val locationManager = host.locationManager
        // The lookup uses the resolved id, not the stored one. A null resolved id is still
        // reported, but no download is queued.
        val locationId = locationManager.resolveId(widgetInfo.locationId)
        if (LocationRepository.findById(locationId) == null) {
            val errorReporter = ErrorReporter
            errorReporter.put("resolvedId", locationId)
            errorReporter.report(IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"))
            locationId?.let { DownloadLocationInfoWorker.enqueue(it, "WidgetHost") }
            return null
        }
        controller = createController(
            context,
            providerId,
            widgetInfo
        )
        registerController(widgetId, controller)
        return controller
    }

    /**
     * Maps provider ids to controller classes: 1 to MiniWidgetController, 2 to
     * NanoWidgetController, 3 to ForecastWidgetController, 4 to InspectorWidgetController, and
     * both 5 and 6 to ClockWidgetController. Any other id, including -1, throws.
     */
    fun createController(context: Context, providerId: Int, info: WidgetInfo): WidgetController {
        return if (providerId == 1) {
            MiniWidgetController(context, info)
        } else if (providerId == 2) {
            NanoWidgetController(context, info)
        } else if (providerId == 3) {
            ForecastWidgetController(context, info)
        } else if (providerId == 4) {
            InspectorWidgetController(context, info)
        } else if (providerId == 5 || providerId == 6) {
            ClockWidgetController(context, info)
        } else {
            throw RuntimeException("Unexpected widget provider id: $providerId")
        }
    }

    /**
     * Returns the first controller, in ascending widget id order, whose selector location id is
     * literally "#home". A different id that resolves to home does not match.
     */
    fun findHomeController(): WidgetController? {
        var count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            val controller = checkNotNull(controllers[key])
            val locationId: String? = controller.widgetModel.model.locationId
            if ("#home" == locationId) {
                return controller
            }
        }
        return null
    }

    fun getController(widgetId: Int): WidgetController? {
        return controllers[widgetId]
    }

    /**
     * Returns a new list in ascending widget id order, so later changes to the array do not affect
     * it.
     */
    fun getControllers(): List<WidgetController> {
        var result: MutableList<WidgetController> = ArrayList()
        var count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            val value = controllers[key]
            if (value != null) {
                result.add(value)
            }
        }
        return result
    }

    /**
     * Returns a fixed size per provider id, passing the same width and height twice to
     * WidgetOptions. Widths come from dimension resources for 1, 4, 5 and 6 and are literals for 2
     * and 3, while all heights are literals. Unlike createController, 5 and 6 get different sizes
     * here.
     */
    fun getWidgetSize(providerId: Int): WidgetOptions {
        return if (providerId == 1) {
            var widthDp: Int =
                DimensionUtils.dimenToDp(
                    context,
                    R.dimen.mini_widget_min_width
                )
            var heightDp: Int = 68
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else if (providerId == 2) {
            var widthDp: Int = 58
            var heightDp: Int = 68
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else if (providerId == 3) {
            var widthDp: Int = 304
            var heightDp: Int = 153
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else if (providerId == 4) {
            var widthDp: Int =
                DimensionUtils.dimenToDp(
                    context,
                    R.dimen.inspector_widget_min_width
                )
            var heightDp: Int = 145
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else if (providerId == 5) {
            var widthDp: Int =
                DimensionUtils.dimenToDp(
                    context,
                    R.dimen.clock_widget_min_width
                )
            var heightDp: Int = 145
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else if (providerId == 6) {
            var widthDp: Int =
                DimensionUtils.dimenToDp(
                    context,
                    R.dimen.small_clock_widget_min_width
                )
            var heightDp: Int = 58
            WidgetOptions(
                widthDp,
                heightDp,
                widthDp,
                heightDp
            )
        } else {
            throw IllegalStateException("Unexpected widget provider id: $providerId")
        }
    }

    fun isRestored(): Boolean {
        return restored
    }

    /**
     * An intent without extra_widget_id (default -1) is ignored silently. An id with no controller
     * is asserted, logged to analytics with the widget count and the intent, and then ignored.
     */
    private fun onWidgetIntent(intent: Intent) {
        val widgetId = intent.getIntExtra("extra_widget_id", -1)
        if (widgetId == -1) {
            return
        }
        val controller = controllers[widgetId]
        Assert.assertNotNull(
            controller,
            String.format("WidgetController NOT found for widgetId=%d", widgetId)
        )
        if (controller == null) {
            AssertReporter.analyticsAssertWithLabel(
                "WidgetController NOT found",
                String.format(
                    "widgets total=%d,widgetId=%d,onIntent=%s", controllers.size(), widgetId, intent
                )
            )
            return
        }
        controller.refresh()
    }

    /**
     * Stores the chosen location and controls flag in the widget's WidgetInfo (creating it if
     * absent), saves options and flushes settings notifications, then updates every other live
     * controller's location. If this widget already has a controller, that controller is updated
     * and the method returns. Otherwise a new controller is created, registered and started, but
     * only when its location resolves.
     */
    fun onWidgetConfigFinish(
        providerId: Int,
        widgetId: Int,
        locationId: String,
        showControls: Boolean
    ) {
        if (Logger.enabled) {
            p(
                "onWidgetConfigFinish(), widgetId="
                        + widgetId
                        + ", providerId="
                        + providerId
            )
        }
        // An id that normalizes to empty is rejected before anything is saved, so no WidgetInfo is
        // created for it.
        if ("" == LocationIdUtils.normalizeId(locationId))
            throw IllegalArgumentException("locationId is an empty string")
        val host = AppHost.model
        val hostSettings = host.widgetSettings
        var widgetInfo = hostSettings.getWidgetInfo(widgetId)
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(widgetId, providerId, locationId)
            hostSettings.addWidgetInfo(widgetInfo)
        }
        // Both fields are written even when the info was just created with the same location.
        widgetInfo.locationId = locationId
        widgetInfo.showControls = showControls
        YoModel.options.save()
        hostSettings.markDirty()
        hostSettings.flushNotifications()

        // Disposed controllers stay in the array and are skipped here.
        for (i in 0 until controllers.size()) {
            val key = controllers.keyAt(i)
            if (key == widgetId) continue
            val controller = checkNotNull(controllers[key])
            if (controller.disposed) continue
            controller.updateLocation()
        }

        var controller = controllers[widgetId]
        if (controller != null) {
            controller.updateLocation()
            return
        }
        var locationManager = host.locationManager
        val resolvedId = locationManager.resolveId(locationId)
        // Unlike createWidgetController, a missing location here is only reported. No download is
        // queued and no controller is created, although the settings above are already saved.
        if (LocationRepository.findById(resolvedId) == null) {
            val errorReporter = ErrorReporter
            errorReporter.put("locationId", locationId)
            errorReporter.put("resolvedId", resolvedId)
            errorReporter.report(IllegalStateException("locationInfo missing"))
            return
        }
        controller = createController(
            AppRuntime.instance.context,
            providerId,
            widgetInfo
        )
        registerController(widgetId, controller)
        controller.start()
    }

    /**
     * The controller is stored before the receiver is ensured and the id is dispatched, so
     * getController already finds it by the time listeners run.
     */
    private fun registerController(widgetId: Int, controller: WidgetController) {
        controllers.put(widgetId, controller)
        afterChange()
        registerReceiver()
        events.dispatch(widgetId)
    }

    fun refreshControllers() {
        for (i in 0 until controllers.size()) {
            val key = controllers.keyAt(i)
            val controller = checkNotNull(controllers[key])
            if (controller.disposed) continue
            controller.updateLocation()
        }
    }

    /**
     * Registers at most one receiver for the lifetime of this host, with the host's context and
     * the refresh action, so repeated calls do nothing.
     */
    private fun registerReceiver() {
        if (null != receiver) return
        val newReceiver = WidgetHostReceiver()
        receiver = newReceiver
        context.registerReceiver(
            newReceiver,
            IntentFilter("yo.widget.ACTION_REFRESH"),
            Context.RECEIVER_EXPORTED
        )
        if (Logger.enabled) p("WidgetHost", "registerReceiver: receiver registered")
    }

    fun restoreAll() {
        restoreWidgets()
        restored = true
    }

    private fun restoreWidgets() {
        // The thread is asserted and an unloaded host model throws IllegalStateException before
        // any widget info is touched.
        AppRuntime.instance.getMainThreadController().assertThread()
        val host = AppHost.model
        if (!AppHost.isLoadFinished) throw IllegalStateException("HostModel is not loaded yet")
        val hostSettings = host.widgetSettings
        val locationManager = AppHost.model.locationManager
        val infoList = hostSettings.getWidgetInfos()
        if (Logger.enabled) {
            p("Restoring widgets, size=" + infoList.size)
        }
        // One map is reused for every event below, and its "value" is overwritten before each log
        // call.
        val eventMap: MutableMap<String, String> = HashMap<String, String>()
        eventMap["value"] = (infoList.isNotEmpty()).toString()
        Analytics.logEvent(
            "widgets_have",
            eventMap
        )
        if (infoList.isNotEmpty()) {
            eventMap["value"] = hostSettings.getIconSet()
            Analytics.logEvent(
                "widgets_icon_set",
                eventMap
            )
        }
        // Ids are only collected during the loop and removed from settings afterwards, so settings
        // are not modified while infoList is walked.
        val purgeIds = ArrayList<Int>()
        var count = infoList.size
        for (i in 0 until count) {
            val info = infoList[i]
            val locationId = locationManager.resolveId(info.locationId)
            // Missing location: if the widget has a provider other than -1 and the system no
            // longer knows it, its info is purged. Otherwise the gap is reported, a download is
            // queued when the id resolved, and the widget gets no controller this time.
            if (LocationRepository.findById(locationId) == null) {
                if (info.providerId != -1 &&
                    AppWidgetManager.getInstance(context).getAppWidgetInfo(info.widgetId) == null
                ) {
                    purgeIds.add(info.widgetId)
                    continue
                }
                val errorReporter = ErrorReporter
                errorReporter.put("locationId", info.locationId)
                errorReporter.put("resolvedId", locationId)
                errorReporter.report(IllegalStateException("location info missing, skipped, loading info..."))
                locationId?.let { DownloadLocationInfoWorker.enqueue(it, "WidgetHost") }
                continue
            }
            val providerId = info.providerId
            // Entries with provider -1 stay in settings but never get a controller or a provider
            // event.
            if (providerId == -1) continue
            // The provider id indexes layoutNames, and ids past its end are logged as "?".
            eventMap["value"] = if (providerId < WidgetProvider.layoutNames.size) {
                WidgetProvider.layoutNames[providerId]
            } else {
                "?"
            }
            Analytics.logEvent(
                "widgets_provider",
                eventMap
            )
            val bound =
                AppWidgetManager.getInstance(context).getAppWidgetInfo(info.widgetId) != null
            if (Logger.enabled) p(
                "restore widget, id=" + info.widgetId + ", bound="
                        + bound + ", providerId=" + info.providerId
            )
            // A widget id the system no longer has bound is purged from settings.
            if (!bound) {
                purgeIds.add(info.widgetId)
                continue
            }
            val controller = getController(info.widgetId)
            // An existing controller is left as it is, not restarted. createWidgetController can
            // still return null, in which case nothing starts.
            if (controller == null) {
                val appContext = AppRuntime.instance.context
                val newController = createWidgetController(
                    appContext,
                    info.providerId,
                    info.widgetId
                )
                newController?.start()
            }

        }
        count = purgeIds.size
        for (i in 0 until count) {
            val widgetId = purgeIds.get(i)
            hostSettings.removeWidgetInfo(widgetId)
            p("widget purged, id=$widgetId")
        }
        // Settings notifications are flushed only when at least one id was purged.
        if (purgeIds.isEmpty()) return
        host.widgetSettings.flushNotifications()
    }

    /**
     * Starts every controller that is not started yet.
     */
    fun resumeControllers() {
        for (i in 0 until controllers.size()) {
            val key = controllers.keyAt(i)
            val controller = checkNotNull(controllers[key])
            if (controller.isStarted) continue
            controller.start()
        }
    }

    /**
     * Removes the entry without stopping or disposing the controller and dispatches no event. The
     * receiver stays registered.
     */
    fun removeController(widgetId: Int) {
        controllers.remove(widgetId)
        afterChange()
        registerReceiver()
    }

    private inner class WidgetHostReceiver : BroadcastReceiver() {
        /**
         * Runs on the main thread, since registerReceiver is given no handler.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.enabled) p("WidgetHost", "onReceive: intent=$intent")
            onWidgetIntent(intent)
        }
    }

    companion object
}
