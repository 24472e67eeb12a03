/*
 * Drives a home-screen clock widget in two variants: provider id 6 gets the small extended layout
 * and any other id gets the big clock layout. Each rebuild first flushes the view controllers kept
 * in pendingUpdates, then creates new ones and keeps them there, so broadcasts aimed at widget
 * items can be routed back to them. On Android S and later, when the host reports a size list, one
 * controller and RemoteViews is built per size; otherwise a single one is sized from the
 * orientation and min/max options. onStart subscribes to moment-model changes, widget-selection
 * changes, an optional screen-on broadcast and the alarms content URI, and onDisposed removes each
 * of these. Every trigger ends in updateIfIdle or onUpdate, and onUpdate rebuilds the views and
 * pushes them to AppWidgetManager.
 */
package clockwidget

import widgets.WidgetLocationParams

import app.background.AppHost
import app.background.MomentChangeEvent
import app.location.LocationInfo
import app.navigation.MainIntents
import app.state2.PendingIntentBuilder
import app.state2.WidgetOptions
import app.ui.intent.DimensionUtils
import app.ui.intent.PendingIntentFactory
import app.util.AdsState
import debug.Assert
import app.widget4.PendingIntentProvider as LocationIntentProvider
import app.widget4.PendingIntentProvider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.util.SizeF
import android.widget.RemoteViews

import alarms.AlarmContract
import androidx.core.content.ContextCompat
import app.time.MathUtils
import rs.core.d
import rs.core.event.DeltaEvent
import rs.core.log
import runtime.AppRuntime
import logging.Logger

import config.FeatureFlags
import time.TimeUtils
import clocklayout.WidgetStore

import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider

/**
 * The log name depends on the provider id: 6 gives the small-clock name and any other id gives the
 * big-clock name.
 */
class ClockWidgetController(context: Context, info: WidgetInfo) : WidgetController(context, info, if (info.providerId == 6) "SmallClockWidgetController" else "BigClockWidgetController") {
    private val store: WidgetStore
    private var cursorObserver: ContentObserver? = null
    private var cursor: Cursor? = null
    private val modelChangeListener: (DeltaEvent) -> Unit
    /**
     * Holds the view controllers created by the latest rebuild. releaseViews calls perform on each
     * and empties the list before the next rebuild and on disposal.
     */
    private val pendingUpdates: MutableList<WidgetAction>
    private val locationListener: (MomentChangeEvent) -> Unit
    private val modelListener: AppHost.OrientationListener
    /**
     * Registered in onStart and unregistered in onDisposed, but only while
     * FeatureFlags.screenReceiverEnabled is set.
     */
    private val screenReceiver: BroadcastReceiver

    init {
        if (AdsState.debugEnabled) {
            setLogTag(this.toString())
        }
        pendingUpdates = ArrayList()
        store = WidgetStore(context)
        // Only logs the pixel size; it sets no field, so calling it during construction has no
        // side effect beyond the log line.
        updateWidgetSize(appWidgetOptions)
        // Registered here at construction rather than in onStart, so orientation changes reach the
        // widget before it starts; onDisposed removes it.
        modelListener = object: AppHost.OrientationListener {
            override fun onPortraitChanged(isPortrait: Boolean) {
                val bundle = Companion.getBundle(this@ClockWidgetController)
                Companion.applyBundle(this@ClockWidgetController, bundle)
                this@ClockWidgetController.updateIfIdle()
            }
        }
        AppHost.addListener(modelListener)
        // Both lambdas are kept in fields so onDisposed can remove the same instances that onStart
        // added, because a new lambda would not match on removal.
        modelChangeListener = { event: DeltaEvent -> onMomentModelChange(event) }
        locationListener = { event: MomentChangeEvent -> onLocationChange(event) }
        screenReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_ON) {
                    this@ClockWidgetController.updateIfIdle()
                }
            }
        }
    }

    /**
     * Both create*Views methods call this first, so controllers from an earlier build are
     * performed and dropped instead of piling up across rebuilds.
     */
    private fun releaseViews() {
        for (update in pendingUpdates) {
            update.perform()
        }
        pendingUpdates.clear()
    }

    /**
     * With openApp set, the result starts the main activity with action "open". Otherwise it is a
     * broadcast to ClockWidgetProvider tagged with extra_target_id 3, which onReceiveIntent
     * recognises and offers to the pending controllers.
     */
    private fun buildIntent(openApp: Boolean, itemId: Int): Intent {
        val intent: Intent
        if (openApp) {
            intent = MainIntents.createMainIntent(context)
            intent.setAction("open")
        }
        else {
            intent = Intent(context, ClockWidgetProvider::class.java)
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra("extra_target_id", 3)
            intent.putExtra("extra_item_id", itemId)
        }
        return intent
    }
    /**
     * Each call takes a fresh request code. PendingIntents that differ only in extras would
     * otherwise collapse into one under FLAG_UPDATE_CURRENT, and every item would end up with the
     * last item's extras.
     */
    private fun createAlarmIntent(itemId: Int, openApp: Boolean, locationInfo: LocationInfo?, time: Long): PendingIntent? {
        val intent: Intent = buildIntent(openApp, itemId)
        putWidgetExtras(intent, time)
        return buildPendingIntent(intent, openApp, getNextRequestCode())
    }

    /**
     * The same openApp flag that chose the intent shape in buildIntent decides here between an
     * activity and a broadcast PendingIntent.
     */
    private fun buildPendingIntent(intent: Intent, isActivity: Boolean, requestCode: Int): PendingIntent? {
        return if (isActivity) PendingIntentFactory.getActivityIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntentFactory.getBroadcastIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The item id passed to buildIntent is fixed at -1, so in the broadcast form every location
     * intent carries extra_item_id -1 whatever itemId it was called with.
     */
    private fun createLocationIntent(itemId: Int, openApp: Boolean, locationInfo: LocationInfo, time: Long): PendingIntent? {
        val intent: Intent = buildIntent(openApp, -1)
        putLocationExtras(intent, locationInfo, time)
        return buildPendingIntent(intent, openApp, getNextRequestCode())
    }

    private fun putWidgetExtras(intent: Intent, time: Long) {
        intent.putExtra("appWidgetId", widgetModel.widgetInfo.widgetId)
        intent.putExtra("locationId", widgetModel.location.selectedId)
        intent.putExtra("date", TimeUtils.formatDate(time))
    }

    /**
     * Returns early while the refreshing flag is set, so model changes during a refresh cause no
     * rebuild.
     */
    private fun onMomentModelChange(e: DeltaEvent) {
        if (Logger.verbose) log(logName, "onMomentModelChange()")
        if (this.refreshing) return
        updateIfIdle()
    }

    /**
     * The incoming moment is copied into the model only when the event's id matches the selected
     * id or the resolved id. updateIfIdle runs in both cases.
     */
    private fun onLocationChange(e: MomentChangeEvent) {
        if (Assert.isEqual(widgetModel.location.selectedId, e.momentId) || Assert.isEqual(widgetModel.location.getResolvedId(), e.momentId)) {
            val momentModel = widgetModel.momentModel
            momentModel.moment.assign(e.moment)
            momentModel.invalidateAll()
            momentModel.scheduleValidate()
        }
        updateIfIdle()
    }

    /**
     * Logs the widget size in pixels for the current orientation,
     * preferring the stored options over [bundle].
     */
    private fun updateWidgetSize(bundle: Bundle?) {
        // A null bundle becomes an empty one, and non-null stored options then replace it
        // entirely.
        var options = WidgetOptions(bundle ?: Bundle())
        this.options?.let { options = it }
        val resources = context.resources
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Portrait uses minWidth with maxHeight, and landscape uses maxWidth with minHeight. For
        // example, options of 100–200 dp wide and 80–160 dp tall give 100×160 dp in portrait
        // before conversion to pixels.
        val width = DimensionUtils.dpToPx(context, if (portrait) options.minWidth else options.maxWidth)
        val height = DimensionUtils.dpToPx(context, if (portrait) options.maxHeight else options.minHeight)
        logInfo(logName, "updateWidgetSize: width=%d, height=%d", width, height)
    }

    /**
     * Sets three click targets. The root opens openPendingIntent, the time opens the system alarm
     * list, and the date launches the calendar activity only when that component resolves; if it
     * does not, the date keeps no click action.
     */
    private fun addClickIntents(views: RemoteViews): RemoteViews {
        var pendingIntent = openPendingIntent
        views.setOnClickPendingIntent(R.id.root, pendingIntent)
        // Uses request code 0 and flags 0, so each rebuild reuses the same PendingIntent for the
        // alarm list.
        pendingIntent = PendingIntentFactory.getActivityIntent(context, 0, Intent(AlarmClock.ACTION_SHOW_ALARMS).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK), 0)
        views.setOnClickPendingIntent(R.id.time, pendingIntent)
        val intent = Intent(Intent.ACTION_VIEW).setComponent(ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"))
        if (Assert.canResolve(context, intent)) {
            pendingIntent = PendingIntentFactory.getActivityIntent(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.date, pendingIntent)
        }
        return views
    }

    /**
     * Logs the new size from the incoming bundle and then asks for a rebuild, because the layout
     * depends on these options.
     */
    override fun onAppWidgetOptionsChanged(newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(newOptions)
        updateWidgetSize(newOptions)
        updateIfIdle()
    }

    /**
     * Nothing is handled while the widget is disabled.
     */
    override fun onReceiveIntent(intent: Intent?) {
        super.onReceiveIntent(intent)
        if (!isEnabled) return
        // Item broadcasts built by buildIntent are offered to each pending controller in turn, and
        // the first one that accepts ends the scan. An intent that no controller accepts is
        // ignored without a rebuild.
        if (intent != null && intent.getIntExtra("extra_target_id", -1) == 3) {
            for (update in pendingUpdates) {
                if (update.accepts(intent)) return
            }
        } else if (intent != null && intent.extras != null && intent.extras!!.getString("locationId") != null) {
            updateIfIdle()
        }
    }

    /**
     * updateCounter is incremented to serve as the request code, so each config PendingIntent is
     * distinct. Provider id 6 opens the small configuration activity and any other id opens the
     * big one.
     */
    private fun createConfigIntent(): PendingIntent? {
        val counter = ++updateCounter
        val small = widgetModel.widgetInfo.providerId == 6
        val widgetIntent = createWidgetIntent(if (small) ClockSmallWidgetConfigurationActivity::class.java else ClockWidgetConfigurationActivity::class.java)
        return PendingIntentFactory.getActivityIntent(context, counter, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun createRemoteViews(): RemoteViews {
        // Provider id 6 is the small clock widget
        if (widgetModel.widgetInfo.providerId == 6) {
            return createListViews()
        } else {
            return createBigClockViews()
        }
    }

    /**
     * Builds big-clock views with the same orientation rule as updateWidgetSize. The width and
     * height below are used only on the single-size path.
     */
    private fun createBigClockViews(): RemoteViews {
        releaseViews()
        val bundle = appWidgetOptions
        val options = WidgetOptions(bundle)
        val resources = context.resources
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val width = DimensionUtils.dpToPx(context, if (portrait) options.minWidth else options.maxWidth)
        val height = DimensionUtils.dpToPx(context, if (portrait) options.maxHeight else options.minHeight)
        val sizes = options.getSizes()
        // The per-size branch needs both a non-empty size list and Android S, because mapping
        // SizeF to RemoteViews needs S. Each size is rounded to whole dp and then converted, so
        // 110.4×40.6 dp becomes 110×41 dp in pixels.
        if (!sizes.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val views = HashMap<SizeF, RemoteViews>()
            for (s in sizes) {
                val w: Int = DimensionUtils.dpToPx(context, MathUtils.roundToInt(s.width))
                val h: Int = DimensionUtils.dpToPx(context, MathUtils.roundToInt(s.height))
                val controller = ClockBigViewController(widgetModel)
                controller.widgetInfos = style
                controller.setWidth(w)
                controller.setHeight(h)
                controller.setWeatherVisible(refreshing)
                controller.setConfigButtonBuilder(PendingIntentBuilder { Companion.getConfigIntent(this) })
                controller.setRefreshButtonBuilder(PendingIntentBuilder { getUpdateIntent(this) })
                // Every per-size controller is kept, so item broadcasts can reach any of the
                // layouts the host may show.
                pendingUpdates.add(controller)
                views[s] = addClickIntents(controller.createRemoteViews())
            }
            return RemoteViewsFactory.create(views)
        }
        val controller = ClockBigViewController(widgetModel)
        controller.widgetInfos = style
        controller.setWidth(width)
        controller.setHeight(height)
        controller.setWeatherVisible(refreshing)
        controller.setConfigButtonBuilder(PendingIntentBuilder { getConfigIntent(this) })
        controller.setRefreshButtonBuilder(PendingIntentBuilder { getUpdateIntent(this) })
        // Only this single-size path creates child controllers, starts the controller and hooks
        // updateEvent to onUpdate; the per-size controllers above get none of these calls.
        controller.createControllers(this)
        controller.updateEvent.add { refreshWidget(this) }
        controller.start()
        pendingUpdates.add(controller)
        return addClickIntents(controller.createRemoteViews())
    }

    /**
     * Small-widget variant of the same two paths. The third setSize argument is the portrait flag.
     */
    private fun createListViews(): RemoteViews {
        releaseViews()
        val bundle = appWidgetOptions
        val options = WidgetOptions(bundle)
        val sizes = options.getSizes()
        if (!sizes.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val views = HashMap<SizeF, RemoteViews>()
            for (s in sizes) {
                val w: Int = DimensionUtils.dpToPx(context, MathUtils.roundToInt(s.width))
                val h: Int = DimensionUtils.dpToPx(context, MathUtils.roundToInt(s.height))
                val controller = createBuilder()
                // Here portrait means taller than wide, judged per size: 120×200 dp gives true and
                // 200×120 dp gives false.
                controller.setSize(w, h, s.height > s.width)
                pendingUpdates.add(controller)
                views[s] = addClickIntents(controller.createRemoteViews())
            }
            if (AdsState.bannerShown) log(logName, "view count " + views.size)
            return RemoteViewsFactory.create(views)
        }
        val controller = createBuilder()
        val orientation = context.resources.configuration.orientation
        val portrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val w: Int = DimensionUtils.dpToPx(context, if (portrait) options.minWidth else options.maxWidth)
        val h: Int = DimensionUtils.dpToPx(context, if (portrait) options.maxHeight else options.minHeight)
        controller.setSize(w, h, portrait)
        // Attaching and refreshing before hooking updateEvent means the first refresh does not
        // call back into onUpdate.
        controller.attach(this)
        controller.refresh()
        controller.updateEvent.add { refreshListWidget(this) }
        pendingUpdates.add(controller)
        return addClickIntents(controller.createRemoteViews())
    }

    /**
     * Configures one small-widget controller. The right clock button refreshes, the left one opens
     * configuration, and list items get alarm and forecast intents through the two providers.
     */
    private fun createBuilder(): ClockSmallExtendedViewController {
        val controller = ClockSmallExtendedViewController(widgetModel.momentModel)
        controller.setMomentState(WidgetLocationParams.create(style, info))
        controller.clockController.setRightButtonBuilder(PendingIntentBuilder { getUpdateIntent(this) })
        controller.clockController.setLeftButtonBuilder(PendingIntentBuilder { getConfigIntent(this) })
        val alarmIntentBuilder = PendingIntentProvider { itemId, openApp, locationInfo, time -> createAlarmIntent(itemId, openApp, locationInfo, time) }
        val forecastIntentBuilder = LocationIntentProvider { itemId, openApp, locationInfo, time -> createLocationIntent(itemId, openApp, locationInfo, time) }
        controller.setPickedStyle(alarmIntentBuilder)
        controller.setForecastSource(forecastIntentBuilder)
        // The selected forecast day is looked up by this widget's id, so each widget instance
        // keeps its own selection.
        controller.setForecastIndex(AppHost.widgetSelectionController.getSelectedDay(widgetModel.widgetInfo.widgetId))
        controller.setMomentState(WidgetLocationParams.create(style, info))
        controller.setDimmed(refreshing)
        controller.setClockBold(isEnabled)
        return controller
    }

    /**
     * A time of 0 marks live data and sets "live" to true. Any other value is formatted into
     * "time" instead, so an intent never carries both extras.
     */
    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, time: Long) {
        intent.putExtra("locationId", widgetModel.location.selectedId)
        if (time == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(time))
        }
        intent.putExtra("appWidgetId", widgetModel.widgetInfo.widgetId)
    }

    /**
     * Undoes onStart under the same feature flag. It also flushes the pending controllers, and it
     * unregisters the observer before closing the cursor.
     */
    override fun onDisposed() {
        if (FeatureFlags.screenReceiverEnabled) {
            context.unregisterReceiver(screenReceiver)
        }
        widgetModel.momentModel.onChange.remove(modelChangeListener)
        AppHost.widgetSelectionController.onChange.remove(locationListener)
        AppHost.removeListener(modelListener)
        releaseViews()
        // Copied to a local so the null check and the calls that follow use the same cursor.
        val cursor = this.cursor
        if (cursor != null) {
            cursor.unregisterContentObserver(cursorObserver)
            cursor.close()
        }
        this.cursor = null
        cursorObserver = null
    }

    /**
     * Draws once before subscribing, so the widget shows content even if no event ever arrives.
     */
    override fun onStart() {
        updateIfIdle()
        widgetModel.momentModel.onChange.add(modelChangeListener)
        AppHost.widgetSelectionController.onChange.add(locationListener)
        if (FeatureFlags.screenReceiverEnabled) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED)
        }
        val resolver = context.contentResolver
        // The alarms cursor is queried only so that a content observer can be attached to it. The
        // query may return null, in which case no observer is registered.
        cursor = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, null, null, null)
        // Runs on the main handler and calls onUpdate directly instead of updateIfIdle, so alarm
        // changes rebuild without the idle check.
        cursorObserver = object: ContentObserver(AppRuntime.instance.mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                d(logName, "onAlarmsUpdated")
                this@ClockWidgetController.onUpdate()
            }
        }
        cursor?.registerContentObserver(cursorObserver)
    }

    /**
     * Rebuilds from scratch through createRemoteViews, which flushes the pending controllers, and
     * then replaces the widget's whole view tree.
     */
    override fun onUpdate() {
        if (Logger.verbose) log(logName, "doUpdateRemoteViews(), id=" + widgetId)
        val views = createRemoteViews()
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(widgetId, views)
    }

    /**
     * Static bridges used by the PendingIntentBuilder lambdas and listeners, so they reach the
     * widget's private methods and inherited state.
     */
    companion object {
        private fun refreshWidget(widget: ClockWidgetController) {
            widget.onUpdate()
        }

        private fun refreshListWidget(widget: ClockWidgetController) {
            widget.onUpdate()
        }

        fun getConfigIntent(widget: ClockWidgetController): PendingIntent? {
            return widget.createConfigIntent()
        }

        fun getUpdateIntent(widget: ClockWidgetController): PendingIntent? {
            // Returns the inherited refresh intent unchanged; no new PendingIntent is made here.
            return widget.refreshPendingIntent
        }

        fun getBundle(widget: ClockWidgetController): Bundle? {
            return widget.appWidgetOptions
        }

        fun applyBundle(widget: ClockWidgetController, bundle: Bundle?) {
            widget.updateWidgetSize(bundle)
        }
    }
}
