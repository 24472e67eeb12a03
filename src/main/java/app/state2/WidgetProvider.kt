/*
 * Receives widget system broadcasts and hands each one to AppHost.whenReady as a deferred task,
 * whose handler then works with the weather panel's per-widget controllers. Updates start a new
 * controller or call updateIfIdle on a started one. Deletions dispose and unregister controllers
 * and remove their stored settings, and option changes go to the matching controller. Each
 * received intent is also passed to its controller when one exists and its location info is found.
 * The update and option handlers do nothing until the panel reports isRestored.
 */
package app.state2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.background.AppHost
import report.ErrorReporter
import app.location.LocationRepository
import runtime.AppRuntime
import logging.Logger
import app.util.DeferredTask
import rs.core.log
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel

/**
 * providerId is passed to createWidgetController whenever a new controller has to be created.
 */
abstract class WidgetProvider protected constructor(private val providerId: Int) : AppWidgetProvider() {
    init {
        if (Logger.enabled) {
            log("WidgetProvider(), providerId=$providerId")
        }
    }

    private fun handleReceive(context: Context, intent: Intent) {
        val host = AppHost.weatherPanel
        // Intents without extras are dropped, and a missing appWidgetId key reads as 0.
        val extras = intent.extras ?: return
        val id = extras.getInt("appWidgetId")
        // The remove action reuses onDeleted, which defers handleDeleted in turn, instead of
        // disposing the controller here.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equals(intent.action, ignoreCase = true)) {
            this.onDeleted(context, intArrayOf(id))
            return
        }
        val wc = host.getController(id)
        log("WidgetProvider.onReceiveAfterHostReady(), widgetId=$id, widgetController=${wc}")
        if (wc == null) return
        val locationId = wc.widgetModel.info.locationId
        val locationInfo = LocationRepository.findById(locationId)
        // Without stored location info the intent is not delivered: the error is reported and,
        // when the id is non-null, a download of that location's info is queued.
        if (locationInfo == null) {
            ErrorReporter.put("resolvedId", locationId)
            ErrorReporter.report(IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"))
            locationId?.let {
                DownloadLocationInfoWorker.enqueue(it, "WidgetProvider")
                return
            }
            return
        }
        wc.onReceiveIntent(intent)
    }

    fun applyOptions(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        val host = AppHost.weatherPanel
        if (!host.isRestored()) return

        // These values are only logged, together with the display density; the controller receives
        // the whole Bundle.
        val minWidth = newOptions.getInt("appWidgetMinWidth")
        val maxWidth = newOptions.getInt("appWidgetMaxWidth")
        val minHeight = newOptions.getInt("appWidgetMinHeight")
        val maxHeight = newOptions.getInt("appWidgetMaxHeight")
        val resources = context.resources
        val dm = resources.displayMetrics
        if (Logger.enabled) log("onAppWidgetOptionsChanged(), minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight, density=${dm.density}")
        val wc = host.getController(appWidgetId)
        wc?.onAppWidgetOptionsChanged(newOptions)
    }

    fun handleDeleted(context: Context, appWidgetIds: IntArray) {
        if (Logger.enabled) log("WidgetProvider.onDeleted()")
        // The settings object is read once and shared by every id, so all removals are flushed and
        // saved together after the loop.
        val t = AppHost.model.widgetSettings
        for (appWidgetId in appWidgetIds) {
            if (Logger.enabled) log("widget deleted, id=$appWidgetId")
            val host = AppHost.weatherPanel
            val wc = host.getController(appWidgetId)
            if (wc == null) {
                Logger.warn("WidgetProvider.onDeleted(), widgetController not found for id=$appWidgetId, skipped")
                // Only this id is skipped; the remaining ids are still removed, and the flush and
                // commit below still run.
                continue
            }
            host.removeController(appWidgetId)
            wc.dispose()
            t.removeWidgetInfo(appWidgetId)
            // Controllers that also listen for orientation changes are removed from the app host's
            // listeners as well.
            if (wc is AppHost.OrientationListener) {
                AppHost.requireInstance().removeListener(wc)
            }
        }
        t.flushNotifications()
        YoModel.options.save()
    }

    fun handleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val host = AppHost.weatherPanel
        if (!host.isRestored()) return

        if (Logger.enabled) {
            log("WidgetProvider.onUpdateAfterHostReady(), Host=${AppHost.requireInstance()}, appWidgetIds.length=${appWidgetIds.size}")
        }
        for (appWidgetId in appWidgetIds) {
            // Falls back to creating a controller for this provider when the panel has none for
            // the id.
            val wc = host.getController(appWidgetId) ?: host.createWidgetController(AppRuntime.instance.context, providerId, appWidgetId) ?: run {
                log("widgetController is null, skipped")
                // Only this id is skipped; the remaining ids and the final flush still run.
                null
            } ?: continue
            // A controller that has already started gets updateIfIdle instead of a second start.
            if (wc.isStarted) {
                wc.updateIfIdle()
            } else {
                wc.start()
                if (Logger.enabled) log("WidgetProvider.onUpdate(), widgetId=$appWidgetId")
            }
        }
        // Settings notifications are flushed once after all ids, not once per widget.
        AppHost.model.widgetSettings.flushNotifications()
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                applyOptions(context, appWidgetManager, appWidgetId, newOptions)
            }
        })
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                handleDeleted(context, appWidgetIds)
            }
        })
    }

    override fun onDisabled(context: Context) {}

    override fun onEnabled(context: Context) {}

    override fun onReceive(context: Context, intent: Intent) {
        if (Logger.enabled) {
            Logger.debug("WidgetProvider", "onReceive: %s", intent)
        }
        // The base class first dispatches standard widget actions to onUpdate, onDeleted and the
        // other callbacks, which defer their own work; handleReceive is then deferred for every
        // intent as well.
        super.onReceive(context, intent)
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                handleReceive(context, intent)
            }
        })
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                handleUpdate(context, appWidgetManager, appWidgetIds)
            }
        })
    }

    companion object {
        val layoutNames: Array<String> = arrayOf(
            "empty",
            "mini", "nano", "forecast", "inspector", "clock", "clock_small")
    }
}
