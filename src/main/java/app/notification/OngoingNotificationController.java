/*
 * Keeps one ongoing status-bar notification posted between start() and stop(), rebuilding it when
 * weather, location, options, remote config, device theme or the forecast selection change.
 * start() creates a NotificationHolder model and registers a broadcast receiver, host events,
 * option and remote-config listeners and two timers, then builds and posts the first notification.
 * stop() undoes each registration and releases the model, so the two calls must be paired. Every
 * rebuild goes through refreshNotification into buildNotification, which posts under the static
 * notificationId, so a stub from postStubNotification is replaced in place. Screen-on and
 * screen-off events switch weather providers between immediate and delayed downloading.
 */
package app.notification;

import app.alarm.NotificationOptions;

import analytics.Analytics;
import report.ErrorReporter;

import app.background.AppHost;

import runtime.AppRuntime;
import a2.DeviceFlags;
import logging.Logger;

import debug.Assert;

import app.location.LocationInfo;
import app.location.LocationSelector;

import app.moment.ModelChangeSet;
import app.moment.MomentModelDelta;

import config.FeatureFlags;

import rs.core.event.ChangeListener;
import rs.core.event.DeltaEvent;
import rs.core.event.Event;
import rs.core.event.SignalListener;

import app.time.ForecastState;
import time.TimeUtils;
import app.time.Timer;

import app.util.AdsState;
import app.util.AppContextHolder;

import weather.DownloadTask;

import app.weather2.ForecastWeather;
import app.weather2.PrimaryProvider;
import app.weather2.WeatherUpdater;

import app.weather3.WeatherManager;
import app.weather3.WeatherRequest;

import yo.app.R;
import yo.core.options.AppOptions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;

/**
 * One instance drives the notification, while notificationId and notificationShown are static and
 * shared, so the static cancelNotification can act without an instance.
 */
public class OngoingNotificationController {
    /**
     * Derived once at class load from the app version code; computeNotificationId holds the
     * arithmetic.
     */
    public static int notificationId = computeNotificationId();
    private static boolean idLogged = false;
    /**
     * Set true by each notify in this class and false by cancelNotification; shared by all
     * instances.
     */
    public static boolean notificationShown = false;
    private static final String logTag = "OngoingNotificationController";
    /**
     * Null before start() and after stop(). start() refuses to run while it is set, and most
     * listeners dereference it, so they may only fire between the two calls.
     */
    private NotificationHolder model;
    /**
     * Started after a non-live forecast item is picked; its tick runs resetListener, which returns
     * the forecast to live, so with its 300000 ms delay a selection reverts after five minutes.
     */
    private Timer tickTimer;
    /**
     * Ticks every 60000 ms only to log timing through onTick; it never rebuilds the notification.
     */
    private Timer minuteTimer;
    /**
     * Last notification built or stubbed; start() returns it when called again.
     */
    private Notification notification;
    private Context context = AppContextHolder.INSTANCE.getContext();

    public Boolean started = false;

    private boolean stubShown = false;
    /**
     * Passed to the renderer as its item count on each build; 0 until a forecast item is picked,
     * and reset to 0 when the view returns to live.
     */
    private int selectedItemId = 0;
    /**
     * 0 means no minute tick has been seen yet, so the first tick is never reported as late.
     */
    long lastTickTime = 0;

    /**
     * Warns when the gap since the last tick exceeds two minutes; for example, ticks 300000 ms
     * apart are logged as "delay 5 min", and 150000 ms gives "delay 2 min" because the division by
     * 60000 truncates.
     */
    private void onTick(Timer e) {
        long now = TimeUtils.now();
        if (lastTickTime != 0){
            if (now > lastTickTime + 2 * 60 * 1000){
                Logger.warn("tick missed, delay " + (now - lastTickTime)/(60*1000) + " min");
            }
        }
        lastTickTime = now;
        Logger.debug(TimeUtils.formatTimestamp(now) + ", notification.testTick()");
    }

    /**
     * Any change in app options can alter what is shown, so the notification is rebuilt without
     * checking what changed.
     */
    private void onOptionsChange(Event e) {
        Logger.info(logTag, "onOptionsChange()");
        refreshNotification();
    }

    /**
     * Handles the four actions registered in start(). Block-state broadcasts rebuild only when the
     * app or the "prima" channel becomes unblocked. Those branches do not return, but a later
     * action check cannot match the same action.
     */
    private void onBroadcastIntent(Intent intent) {
        Logger.info(logTag, "onBroadcastIntent()");
        String action = intent.getAction();
        // Notification and channel block state changes
        if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
            boolean isBlocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if (!isBlocked) {
                refreshNotification();
            }
        }
        if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
            String id = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
            boolean isBlocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if ("prima".equals(id) && !isBlocked) {
                refreshNotification();
            }
        }

        if ("yo.notification.UPDATE".equals(action)){
            AppHost.refreshBlocked = false;
            refreshNotification();
            return;
        }

        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)){
            onForecastItemSelected(intent);
            return;
        }
    }

    /**
     * Applies a forecast selection carried by the intent: a nonzero date selects that day,
     * otherwise a nonzero time selects that local time, otherwise the view returns to live.
     * Returns true when a required extra is missing and false after a rebuild; the caller ignores
     * the result.
     */
    private boolean onForecastItemSelected(Intent intent) {
        long ms = System.currentTimeMillis();
        Logger.info(logTag, "onForecastItemSelectedAction()");
        String locationId = intent.getStringExtra("locationId");
        Assert.assertNotNull(locationId, "Ouch!");
        // A missing id is reported and the intent is dropped before the forecast state is touched.
        if (locationId == null) {
            ErrorReporter.report(new IllegalArgumentException("location id NOT set"));
            return true;
        }

        long date = TimeUtils.parseTime(intent.getStringExtra("date"));
        long time = TimeUtils.parseTime(intent.getStringExtra("time"));
        ForecastState forecastModel = model.getForecastModel();
        // A date wins over a time. setDay runs only when the day differs from the current day
        // start or the mode is not "day", so re-selecting the shown day leaves the state as it is.
        if (date != 0) {
            if ((TimeUtils.deltaDays(forecastModel.getDayStart(), date) != 0) || !"day".equals(forecastModel.mode)) {
                forecastModel.setDay(date);
            }
        }
        else if (time != 0) {
            if (forecastModel.getLocalTime() != time) {
                forecastModel.setLocalTime(time);
            }
        }
        else if (!forecastModel.isLive()) {
            forecastModel.setLive();
        }
        Assert.isTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        // This check runs after the forecast state may have changed but before apply(), so a
        // missing item id leaves those changes unapplied and the notification is not rebuilt.
        if (!intent.hasExtra("extra_item_id")) {
            ErrorReporter.report(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }

        // The -1 default cannot be returned here because the extra was just checked.
        selectedItemId = intent.getIntExtra("extra_item_id", -1);
        Assert.isFalse(selectedItemId == -1, "Ouch!");
        forecastModel.apply();
        if (Logger.debugEnabled) Logger.info(logTag, "onIntent: finished in " + (System.currentTimeMillis() - ms) + " ms");
        // A non-live view restarts the five-minute timer from zero, so each new selection extends
        // the time before the return to live; going live stops the timer.
        if (!forecastModel.isLive()) {
            tickTimer.reset();
            tickTimer.start();
        }
        else {
            if (tickTimer.isRunning()) {
                tickTimer.stop();
            }
        }
        refreshNotification();
        return false;
    }

   private final ChangeListener minuteTickListener = e -> {
       onTick((Timer) e);
    };

    private final ChangeListener optionsListener = (e) -> onOptionsChange((Event) e);

    /**
     * Re-evaluates background downloading when remote config changes. The primary provider follows
     * the aggressive-download permission, and the forecast needs that permission plus the forecast
     * option. It does not rebuild the notification.
     */
    private final SignalListener remoteConfigListener = new SignalListener() {
       @Override
       public void onEvent() {
           app.weather2.ForecastState computeController = model.getNotificationTree().computeController;
           PrimaryProvider primary = computeController.primary;
           ForecastWeather forecast = computeController.forecast;
           boolean backgroundEnabled = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
           primary.setEnabled(backgroundEnabled);
           forecast.setActive(backgroundEnabled && NotificationOptions.isForecastEnabled());
       }
   };

    /**
     * Copies the moment into the forecast state and rebuilds only for deltas that touch location,
     * forecast or settings, or that carry a moment model; other deltas are only logged.
     */
    private final ChangeListener momentListener = new ChangeListener() {
        @Override
        public void onEvent(Object e) {
            MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
            Logger.info(logTag, "onMomentModelChange(), delta...\n" + delta);
            if (delta.locationChanged || delta.forecastChanged || delta.settingsChanged || delta.momentModel != null) {
                ForecastState forecastState = model.getForecastModel();
                forecastState.assign(model.getMomentController().moment);
                forecastState.apply();
                refreshNotification();
            }
        }
    };

    /**
     * Runs on tickTimer's tick: it clears the selected item and returns the forecast to live
     * before rebuilding.
     */
    private final ChangeListener resetListener = new ChangeListener() {
        @Override
        public void onEvent(Object event) {
            Logger.info(logTag, "onResetToLiveTick()");
            OngoingNotificationController.this.selectedItemId = 0;
            ForecastState forecastModel = model.getForecastModel();
            forecastModel.setLive();
            forecastModel.apply();
            refreshNotification();
        }
    };

    /**
     * Forwards each received intent to onBroadcastIntent; registered in start() and unregistered
     * in stop().
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Logger.debug("onReceive: intent=$intent");
            onBroadcastIntent(i);
        }
    };

    /**
     * When the screen turns on, the download delay drops to 0 for the primary provider and, if
     * forecasts are enabled, for the forecast provider, undoing what limitedDelayListener set at
     * screen off. Providers that remote config limits in the background also get a load task
     * started at once.
     */
    private SignalListener screenOnListener = new SignalListener() {
        @Override
        public void onEvent() {
            LocationSelector inst = model.getNotificationTree();
            LocationInfo locationInfo = inst.getCurrentInfo();
            Logger.debug("OngoingNotificationController.onScreenOn(), location: " + locationInfo.getId() + ", (" + locationInfo.getName() + ")");
            Logger.debug("GeoLocationInfo.locationId=" + YoModel.INSTANCE.getLocationManager().getGpsLocator().getLocationId());
            PrimaryProvider primary = inst.computeController.primary;
            primary.getUpdater().setDownloadDelay(0L);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(primary.getProviderId())) {
                primary.createLoadTask(true, 300000L, false).start();
            }

            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecast = inst.computeController.forecast;
                forecast.getLoader().setDownloadDelay(0L);
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProviderId())) {
                    forecast.createFetchTask(true, 300000L, false).start();
                }
            }
        }
    };

    /**
     * A device night-mode change triggers a full rebuild.
     */
    private SignalListener themeListener = new SignalListener() {
        @Override
        public void onEvent() {
            Logger.info(logTag, "onDeviceThemeChanged()");
            refreshNotification();
        }
    };

    /**
     * Registered for screen off. For providers that remote config limits in the background, it
     * sets the download delay to the "limit_background_weather_delay_ms" parameter; other
     * providers keep their delay.
     */
    private SignalListener limitedDelayListener = new SignalListener() {
        @Override
        public void onEvent() {
            long limitedDelay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            PrimaryProvider primary = model.getNotificationTree().computeController.primary;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(primary.getProviderId())) {
                primary.getUpdater().setDownloadDelay(limitedDelay);
            }

            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecast = model.getNotificationTree().computeController.forecast;
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProviderId())) {
                    forecast.getLoader().setDownloadDelay(limitedDelay);
                }
            }
        }
    };

    /**
     * Created once per instance by ensureChannel on API 26 and later; stays null on older
     * releases.
     */
    private NotificationChannel channel;

    /**
     * Thrown only by buildNotification when builder.build() throws NullPointerException;
     * refreshNotification reports it.
     */
    private class BuildFailedException extends Exception {
    }

    /**
     * Returns null before start() and after stop().
     */
    public NotificationHolder getModel() {
        return model;
    }

    /**
     * Posts a minimal placeholder notification.
     *
     * @return The Notification to be displayed.
     */
    public Notification postStubNotification() {
        // On API 26 and later the channel must exist before notify, or the notification is not
        // shown.
        ensureChannel();

        if (OngoingNotificationService.logEnabled) Logger.info(logTag, "postInitialStubNotification()");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        builder = new NotificationCompat.Builder(context, "prima");
        int api = Build.VERSION.SDK_INT;

        // Minimum priority and secret visibility keep the placeholder low in the shade and off the
        // lock screen.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);

        if (api >= Build.VERSION_CODES.O) {
            builder.setChannelId("prima");
        }
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
        builder.setContent(content);

        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle("YoWindow");
        builder.setContentText("");

        Notification notification = builder.build();
        // Uses the same notificationId as buildNotification, so the first real build replaces this
        // stub instead of adding a second entry.
        nm.notify(notificationId, notification);
        notificationShown = true;

        this.notification = notification;
        return notification;
    }

    /**
     * Initialize this class and build a notification to be displayed.
     */
    public Notification start(){
        // started is set before the AppRuntime.failedResource check, so after a failed start every later
        // call returns the stored notification, which is null, without retrying.
        if (started) {
            return notification;
        }
        this.started = true;

        if (OngoingNotificationService.logEnabled) Logger.info(logTag, "start()");

        if (AppRuntime.failedResource != null) {
            return null;
        }

        // stop() sets model to null, so a start after stop passes this check.
        if (model != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }

        model = new NotificationHolder();
        LocationSelector tree = model.getNotificationTree();
        app.weather2.ForecastState controller = tree.computeController;
        PrimaryProvider primary = controller.primary;
        ForecastWeather forecast = controller.forecast;
        ModelChangeSet changeSet = model.getMomentController();

        // These four actions must match the checks in onBroadcastIntent.
        IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        filter.addAction("yo.notification.UPDATE");
        filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
        filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
        context.registerReceiver(intentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        AppHost.screenOnEvent.add(screenOnListener);
        AppHost.screenOffEvent.add(limitedDelayListener);
        AppHost.nightModeEvent.add(themeListener);

        tree.selectLocationDefault("#home");
        changeSet.initialize();
        changeSet.changeEvent.addListener(momentListener);

        // Foreground downloads run only when the platform supports download scheduling and remote
        // config turns it on.
        boolean scheduleDownloads = Assert.downloadSchedulingSupported && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        // This whole block, including provider intervals and enabling, runs only while
        // AdsState.consentGiven is false; otherwise start() leaves these provider settings
        // untouched.
        if (!AdsState.consentGiven) {
            if (scheduleDownloads) {
                WeatherManager instance = WeatherManager.INSTANCE;
                // Two foreground tasks fetch current weather and the forecast for the last
                // selected location right away.
                WeatherRequest weatherRequest = instance.buildRequest(tree.getLastLocationId(), "current");
                DownloadTask downloadTask = new DownloadTask(weatherRequest);
                downloadTask.setForeground(true);
                downloadTask.start();

                weatherRequest = instance.buildRequest(tree.getLastLocationId(), "forecast");
                downloadTask = new DownloadTask(weatherRequest);
                downloadTask.setForeground(true);
                downloadTask.start();
            }
            // Providers stay enabled unless scheduling is on and aggressive background download is
            // disallowed. For example, scheduling on with the permission false gives
            // enabled=false, and any other combination gives true.
            boolean enabled = true;
            if (!YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() &&
                    scheduleDownloads) {
                enabled = false;
            }
            WeatherUpdater updater = primary.getUpdater();
            // Current weather uses the short intervals and the forecast the long ones, both with
            // the cache on.
            updater.setIntervals(WeatherUpdater.shortUpdateIntervals);
            updater.cacheEnabled = true;
            primary.setEnabled(enabled);

            WeatherUpdater loader = forecast.getLoader();
            loader.cacheEnabled = true;
            loader.setIntervals(WeatherUpdater.longUpdateIntervals);
            forecast.setActive(enabled && NotificationOptions.isForecastEnabled());
        }

        // The channel is created before the first post, which needs it on API 26 and later.
        ensureChannel();

        refreshNotification();

        // Created but not started here; onForecastItemSelected starts it for non-live selections.
        tickTimer = new Timer(1000 * 60 * 5, 1);
        tickTimer.onTick.addListener(resetListener);

        YoModel.INSTANCE.getOptions().getOnChange().addListener(optionsListener);
        YoModel.remoteConfig.getOnChange().add(remoteConfigListener);


        minuteTimer = new Timer(1000 * 60);
        minuteTimer.onTick.addListener(minuteTickListener);
        minuteTimer.start();

        // Null if the build failed or was skipped.
        return this.notification;
    }

    /**
     * Dispose this class and cancel a notification.
     */
    public void stop(){
        // Returns early when never started or already stopped. model is checked first, so a stop
        // without a completed start is reported instead of being silently ignored.
        Logger.info(logTag, "stop()");
        if (model == null) {
            ErrorReporter.reportMessage("model=null");
            return;
        }

        if (!started) return;
        started = false;

        // The notification is cancelled before anything is released, so no stale entry stays in
        // the shade.
        cancelNotification(context);
        notification = null;

        LocationSelector tree = model.getNotificationTree();
        app.weather2.ForecastState controller = tree.computeController;
        PrimaryProvider primary = controller.primary;
        ForecastWeather forecast = controller.forecast;
        ModelChangeSet changeSet = model.getMomentController();

        changeSet.changeEvent.removeListener(momentListener);

        // Both providers are disabled before the model that supplies them is released.
        primary.setEnabled(false);
        forecast.setActive(false);

        model.release();
        model = null;

        // Each removal mirrors a registration in start(). unregisterReceiver throws for a receiver
        // that is not registered, and the started and model checks above keep that from happening.
        context.unregisterReceiver(intentReceiver);
        AppHost.screenOnEvent.remove(screenOnListener);
        AppHost.screenOffEvent.remove(limitedDelayListener);
        AppHost.nightModeEvent.remove(themeListener);

        YoModel.INSTANCE.getOptions().getOnChange().removeListener(optionsListener);
        YoModel.remoteConfig.getOnChange().remove(remoteConfigListener);
        tickTimer.onTick.removeListener(resetListener);
        tickTimer.stop();
        tickTimer = null;
        minuteTimer.onTick.removeListener(minuteTickListener);
        minuteTimer.stop();
        minuteTimer = null;
    }

    /**
     * Offsets the version code by 30: version code 1200 gives id 1230, and a negative code falls
     * back to 30, which is also reported when AdsState.bannerShown is set. The version code is
     * cast to int before the addition.
     */
    private static int computeNotificationId() {
        long l = FeatureFlags.INSTANCE.getVersionCode();
        long iid = 0;
        if (l >= 0) {
            iid = (int) l + 30;
        } else {
            iid = 30;
        }

        if (!idLogged) {
            Logger.info(logTag, "buildNotificationId: vc=%d, nid=%d", l, iid);
            idLogged = true;
        }

        if (AdsState.bannerShown && l < 0) {
            ErrorReporter.report(new IllegalStateException("Invalid version code - " + l));
        }
        return (int)iid;
    }

    /**
     * Static, so it works without an instance. It uses the shared notificationId and so cancels
     * whichever notification is posted, stub or full.
     */
    public static void cancelNotification(Context context) {
        if (OngoingNotificationService.logEnabled) Logger.info(logTag, "cancelNotification()");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
        notificationShown = false;
    }


    /**
     * Creates the channel at most once per controller; releases before API 26 have no channels,
     * and nothing happens there.
     */
    private void ensureChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = createChannel();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createChannel(){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("prima", context.getResources().getString(R.string.temperature_in_status_bar), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        nm.createNotificationChannel(channel);
        return channel;
    }

    // On MIUI, ask the system to keep the app's own notification icon
    private void applyMiuiIcon(Notification n) {
        if (!DeviceFlags.isMiui) return;

        try {
            // These reflective lookups fail on devices without these members; the exception is
            // caught and the notification is posted unchanged.
            Field field = n.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(n);
            Method method = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", Boolean.TYPE);
            method.invoke(extraNotification, true);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the notification and posts it.
     */
    private Notification buildNotification() throws BuildFailedException {
        // Nothing is built or posted while AppRuntime.failedResource is set.
        if (AppRuntime.failedResource != null) {
            return null;
        }

        long buildStartTime = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;

        builder = new NotificationCompat.Builder(context, "prima");
        // High priority when the temperature is shown in the status bar, otherwise minimum.
        int priority = NotificationOptions.temperatureOptions.isEnabled() ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;
        int api = Build.VERSION.SDK_INT;

        builder.setPriority(priority);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);

        if (api >= Build.VERSION_CODES.O) {
            builder.setChannelId("prima");
        }
        // Lock-screen visibility follows the user option.
        builder.setVisibility(NotificationOptions.isEnableOnLockScreen() ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET);

        // Where groups are supported, the notification is the summary of the "ongoing" group.
        if (Assert.supportsGroups()) {
            builder.setGroup("ongoing");
            builder.setGroupSummary(true);
        }

        // The renderer fills the content from the model. The selected item id is passed as its
        // item count, and the big view is used only when forecasts are enabled.
        OngoingNotification renderer = new OngoingNotification(context, model);
        renderer.setUseBigView(NotificationOptions.isForecastEnabled());
        renderer.setItemCount(selectedItemId);
        renderer.populateBuilder(builder);

        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);

        Notification notification = null;
        // Only NullPointerException is converted; other exceptions from build() propagate to
        // refreshNotification's caller.
        try {
            notification = builder.build();
        }
        catch (NullPointerException npe) {
            throw new BuildFailedException();
        }
        applyMiuiIcon(notification);

        if (Logger.debugEnabled) Logger.info(logTag, "updateNotification: finished in " + (System.currentTimeMillis() - buildStartTime) + " ms");

        // Block state is recorded only when it changes. Becoming blocked sets the
        // temperatureNotificationMissing flag, recovering logs an analytics event, and repeated
        // builds in the same state do nothing.
        boolean notificationsEnabled = Assert.areNotificationsEnabled(context);
        boolean isChannelEnabled = Assert.isChannelEnabled(context, "prima");
        boolean isSystemBlocked = !notificationsEnabled || !isChannelEnabled;
        if (NotificationOptions.isSystemBlocked() != isSystemBlocked){
            if (isSystemBlocked) {
                AppOptions.setFlag("temperatureNotificationMissing");
            } else {
                Analytics.Companion.logEvent("temperature_notification_recovered", null);
            }
            NotificationOptions.setSystemBlocked(isSystemBlocked);
        }

        long notifyStartTime = System.currentTimeMillis();
        Logger.info(logTag, "notification posted, temperature=\"" + renderer.getTemperature() + "\"");
        // The notification is still posted when the setting reads disabled; the mismatch is only
        // reported.
        Assert.isTrue(NotificationOptions.isEnabled2(), "Disabled!");
        if (!NotificationOptions.isEnabled2()) {
            ErrorReporter.report(new RuntimeException("Notification is disabled in settings"));
        }
        nm.notify(notificationId, notification);
        notificationShown = true;
        if (Logger.debugEnabled) Logger.info(logTag, "notificationManager.notify() finished in " + (System.currentTimeMillis() - notifyStartTime) + " ms");
        return notification;
    }

    /**
     * Rebuild the notification and post it.
     */
    public void refreshNotification(){
        // buildNotification returns null when AppRuntime.failedResource is set, which clears the stored
        // notification.
        try {
            // On BuildFailedException the assignment is skipped, so the previously stored
            // notification is kept.
            notification = buildNotification();
        }
        catch (OngoingNotificationController.BuildFailedException error) {
            ErrorReporter.report(error);
        }
    }
}
