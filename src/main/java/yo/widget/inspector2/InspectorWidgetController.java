/*
 * Renders a weather-inspector home-screen widget into RemoteViews. It chooses a layout from the
 * widget height, bold-font setting and theme, fills it with weather texts from the model's change
 * set, fits the temperature text into its box and wires click intents. The settings listener is
 * registered in the constructor. The other two listeners and the view updater start in onStart,
 * and onDisposed releases all of them. Every listener ends in updateIfIdle, and onUpdate pushes
 * the result of createRemoteViews to AppWidgetManager. On API 31+ with reported sizes, one view is
 * built per size.
 */
package yo.widget.inspector2;

import app.background.AppHost;
import app.background.MomentChangeEvent;

import app.util.AdsState;

import app.location.LocationInfo;
import app.location.LocationRepository;

import app.weather3.MomentWeather;
import app.weather3.WeatherText;

import app.moment.AlertFormatter;
import app.moment.ModelChangeSet;

import app.ui.intent.DimensionUtils;
import app.ui.intent.PendingIntentFactory;

import styling.WidgetStyler;

import textlayout.PaddingCalculator;
import widgetlayout.PaddingParams;

import logging.Logger;

import app.widget3.RemoteViewsUtils;

import debug.Assert;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

import app.state2.TimeWidgetController;
import app.state2.WidgetOptions;

import clockwidget.RemoteViewsFactory;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

import yo.widget.inspector.InspectorWidgetConfigurationActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectorWidgetController extends WidgetController {
    /**
     * Registered with AppHost in the constructor, so it is live before onStart; onDisposed removes
     * it.
     */
    private final AppHost.OrientationListener settingsListener;
    /**
     * Attached to the change set's delta dispatcher in onStart; each delta leads to
     * refreshOnEvent.
     */
    private ChangeListener locationListener2;
    /**
     * Attached to the widget selection controller in onStart; despite the name, it calls
     * onLocationEvent.
     */
    private ChangeListener weatherListener2;
    /**
     * onDisposed sets this to null, and attachClickIntents dereferences it, so views must only be
     * built before disposal.
     */
    private TimeWidgetController viewUpdater;

    public InspectorWidgetController(Context context, WidgetInfo info) {
        super(context, info, "InspectorWidgetController");
        this.settingsListener = value -> refreshOnSettings(value);
        this.locationListener2 = e -> refreshOnEvent((Event) e);
        this.weatherListener2 = e -> onLocationEvent((Event) e);
        this.viewUpdater = new TimeWidgetController(this);
        AppHost.INSTANCE.addListener(this.settingsListener);
    }

    /**
     * The root opens the app, the configuration button opens the configuration activity and
     * setRefreshClick wires the refresh control; the view updater also writes into the same views.
     */
    private RemoteViews attachClickIntents(RemoteViews widgetView) {
        PendingIntent pintentOpen = getOpenPendingIntent();
        widgetView.setOnClickPendingIntent(R.id.root, pintentOpen);
        this.viewUpdater.update(widgetView);

        // Android treats PendingIntents with the same request code and an equal intent as one;
        // FLAG_UPDATE_CURRENT then replaces that one's extras.
        int i = getNextRequestCode();
        Intent intent = createWidgetIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent pi = PendingIntentFactory.getActivityIntent(this.context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setOnClickPendingIntent(R.id.btn_configuration, pi);

        setRefreshClick(widgetView);
        return widgetView;
    }

    /** Builds the widget views for the given size in pixels; returns null when the location is unknown. */
    private RemoteViews buildRemoteViews(int widthPx, int heightPx) {
        // On API 31+ the usable width shrinks by the system corner radius, e.g. 400 px wide with a
        // 32 px radius leaves 368 px for the temperature sizing below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && widthPx > 0) {
            widthPx -= this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        }
        int layoutResId = R.layout.inspector_widget_layout;
        int heightDp = DimensionUtils.pxToDp(this.context, heightPx);
        // A height of at least 145 dp selects the taller layout family; it also changes the
        // forecast threshold and the temperature padding below.
        boolean is145mode = heightDp >= 145;

        RemoteViews rv;
        // A zero or negative height means the size is unknown, so the default layout is used
        // without margins, forecast-line logic or text fitting.
        if (heightPx <= 0) {
            rv = new RemoteViews(this.context.getPackageName(), layoutResId);
        } else {
            boolean bold = getStyle().boldFont;
            if (bold) layoutResId = R.layout.inspector_widget_layout_bold;
            // The device theme overrides bold, both here and in the 145 variants: bold plus device
            // theme still yields the plain device-theme layout.
            boolean deviceTheme = getStyle().theme == WidgetSettings.ThemeType.THEME_DEVICE;
            if (deviceTheme) layoutResId = R.layout.inspector_widget_layout;
            if (is145mode) {
                layoutResId = R.layout.inspector_widget_layout_145;
                if (bold) layoutResId = R.layout.inspector_widget_layout_145_bold;
                if (deviceTheme) layoutResId = R.layout.inspector_widget_layout_145_device_theme;
            }
            rv = new RemoteViews(this.context.getPackageName(), layoutResId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && widthPx > 0) {
                int radiusPx = this.context
                        .getResources()
                        .getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                // Both containers get half the corner radius as margin, then one margin of the
                // buttons container is reset to a quarter, e.g. a 32 px radius gives 16 px and
                // then 8 px.
                float marginPx = radiusPx / 2.0f;
                RemoteViewsUtils.setLayoutMargins(rv, R.id.container, marginPx);
                RemoteViewsUtils.setLayoutMargins(rv, R.id.buttons_container, marginPx);
                rv.setViewLayoutMargin(R.id.buttons_container, 1, radiusPx / 4.0f, 0);
            }
            // The forecast line needs more than 160 dp in the tall layout but only more than 125
            // dp otherwise, e.g. 150 dp (tall, not above 160) hides it while 130 dp (normal) shows
            // it.
            boolean showForecast = is145mode ? heightDp > 160 : heightDp > 125;
            rv.setViewVisibility(R.id.line4, showForecast ? View.VISIBLE : View.GONE);
        }
        // Device-themed widgets keep the system background, so custom background styling is
        // skipped for them.
        if (getStyle().theme != WidgetSettings.ThemeType.THEME_DEVICE) {
            WidgetStyler.applyBackground(rv, R.id.widget_background, getStyle(), this.widgetModel.getSettings());
        }

        // The pending location id is used, so the widget shows a location already chosen but not
        // yet committed.
        String id = this.widgetModel.getLocationSelector().getPendingId();
        LocationInfo info = LocationRepository.requireById(id);
        if (info == null) {
            Logger.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
            // Returning null makes createRemoteViews return null and onUpdate skip the update, so
            // the widget keeps its previous views.
            return null;
        }
        ModelChangeSet change = this.widgetModel.getChangeSet();
        MomentWeather weather = change.weather;
        setTextWithColor(rv, R.id.location_name, info.getParentName());
        String tempText = WeatherText.formatWeatherTemperature(weather, false, false);
        setTextWithColor(rv, R.id.temperature, tempText);
        // Text fitting runs only when the height is known; the computed size and vertical padding
        // come from PaddingCalculator within a 56 dp height limit.
        if (heightPx > 0) {
            PaddingCalculator paddingCalculator = new PaddingCalculator(this.context);
            int heightLimitPx = DimensionUtils.dpToPxRounded(this.context, 56);
            int paddingPx = Math.round(DimensionUtils.dpToPx(this.context, 7.5f));
            int sidePaddingPx = DimensionUtils.dpToPxRounded(this.context, 2);
            float widthFraction;
            // The tall layout gives the temperature 40% of the width with tighter vertical and
            // wider side padding; otherwise it gets one third.
            if (is145mode) {
                paddingPx = DimensionUtils.dpToPxRounded(this.context, 3);
                sidePaddingPx = DimensionUtils.dpToPxRounded(this.context, 4);
                widthFraction = 0.4f;
            } else {
                widthFraction = 0.33333334f;
            }
            // width left for the temperature text, never negative
            int availableWidthPx = Math.round(widthPx * widthFraction) - sidePaddingPx * 2;
            PaddingParams paddingParams = paddingCalculator.compute(availableWidthPx < 0 ? 0 : availableWidthPx, heightLimitPx, tempText, paddingPx);
            RemoteViewsUtils.setTextSizePx(rv, R.id.temperature, paddingParams.textSize);
            rv.setViewPadding(R.id.temperature, 0, paddingParams.paddingTop, 0, paddingParams.paddingBottom);
        }
        WidgetStyler.applyIcon(
                rv,
                R.id.weather_icon,
                getStyle().resolveIconSet(this.context),
                this.widgetModel.getChangeSet());
        String wind = WeatherText.describeWindSpeed(weather);
        AdsState adsState = AdsState.INSTANCE;
        setTextWithColor(rv, R.id.wind_speed, wind);
        String windDir = WeatherText.describeWindDirectionVariable(weather);
        setTextWithColor(rv, R.id.wind_direction, windDir);
        String description = WeatherText.describeWeather(weather);
        setTextWithColor(rv, R.id.description, description);
        addPressureText(rv, R.id.pressure);
        String feelsLike = WeatherText.describeFeelsLike(weather);
        setTextWithColor(rv, R.id.feels_like, feelsLike);
        String humidity = WeatherText.describeHumidity(weather);
        setTextWithColor(rv, R.id.humidity, humidity);
        String timestamp = WeatherText.describeTimestamp(weather, change.moment.isLive());
        setTextWithColor(rv, R.id.update_time, timestamp);
        String dewPoint = WeatherText.describeDewPoint(weather);
        setTextWithColor(rv, R.id.dew_point, dewPoint);
        String sunriseText = AlertFormatter.sunriseText(change);
        setTextWithColor(rv, R.id.sunrise, sunriseText);
        String sunsetText = AlertFormatter.sunsetText(change);
        setTextWithColor(rv, R.id.sunset, sunsetText);
        WidgetInfo info2 = getStyle().getWidgetInfo(getWidgetId());
        // Control visibility changes only when settings for this widget id exist; otherwise the
        // layout's default stays.
        if (info2 != null) {
            RemoteViewsUtils.setVisibleOrGone(rv, R.id.buttons_container, info2.getShowControls());
        }
        WidgetStyler.apply(rv, getStyle(), getRefreshing());
        // The in-widget configuration view is shown only below API 31.
        RemoteViewsUtils.setVisibleOrGone(rv, R.id.configuration, Build.VERSION.SDK_INT < Build.VERSION_CODES.S);
        // Click intents are attached after all styling so that they apply to the final view tree.
        attachClickIntents(rv);
        return rv;
    }

    private void refreshOnSettings(boolean value) {
        updateIfIdle();
    }

    private void refreshOnEvent(Event e) {
        updateIfIdle();
    }

    private void onLocationEvent(Event e) {
        MomentChangeEvent event = (MomentChangeEvent) e;
        // The event is applied only when its moment id matches either the selected or the pending
        // location id; the widget is refreshed in every case.
        if (Assert.isEqual(this.widgetModel.getLocationSelector().getSelectedId(), event.momentId) || Assert.isEqual(this.widgetModel.getLocationSelector().getPendingId(), event.momentId)) {
            ModelChangeSet weatherState = this.widgetModel.getChangeSet();
            // The moment is copied into the change set, then everything is invalidated and a
            // validation is scheduled so that derived weather data is recomputed.
            weatherState.moment.assign(event.moment);
            weatherState.invalidateAll();
            weatherState.scheduleValidate();
        }
        updateIfIdle();
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        updateIfIdle();
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);
        // Intents are handled only for an enabled controller with a model; a non-null locationId
        // extra opens the app.
        if (this.widgetModel != null && isEnabled()) {
            String locationId2 = intent.getExtras().getString("locationId");
            if (locationId2 != null) {
                launchApp(null, null);
            }
        }
    }

    /** On API 31+ builds one view per reported size; otherwise a single view for the current orientation. */
    @Override
    public RemoteViews createRemoteViews() {
        boolean loggingEnabled = Logger.enabled;
        WidgetOptions opts = new WidgetOptions(getAppWidgetOptions());
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in portrait the widget is tall and
        // narrow, so max height and min width apply, and in landscape the reverse.
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;
        int heightDp = isPortrait ? opts.maxHeight : opts.minHeight;
        int widthDp = isPortrait ? opts.minWidth : opts.maxWidth;
        int heightPx = DimensionUtils.dpToPxRounded(this.context, heightDp);
        int widthPx = DimensionUtils.dpToPxRounded(this.context, widthDp);
        List<SizeF> sizes = opts.getSizes();
        // The size map is used only on API 31+ with a non-empty size list; otherwise the
        // single-size path at the end is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> viewsBySize = new HashMap<>();
            for (SizeF size : sizes) {
                int w = Math.round(DimensionUtils.dpToPx(this.context, size.getWidth()));
                int h = Math.round(DimensionUtils.dpToPx(this.context, size.getHeight()));
                RemoteViews rv = buildRemoteViews(w, h);
                // One failed size aborts the whole set, matching the single-view path, which also
                // yields null for an unknown location.
                if (rv == null) {
                    return null;
                }
                // Each device-themed view is nested inside an empty wrapper layout before it is
                // stored for its size.
                if (getStyle().theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                    RemoteViews empty = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    empty.addView(R.id.empty_layout_root, rv);
                    rv = empty;
                }
                viewsBySize.put(size, rv);
            }
            return RemoteViewsFactory.create(viewsBySize);
        }
        return buildRemoteViews(widthPx, heightPx);
    }

    @Override
    protected void onDisposed() {
        this.viewUpdater.dispose();
        this.viewUpdater = null;
        this.widgetModel.getChangeSet().deltaDispatcher.removeListener(this.locationListener2);
        AppHost appHost = AppHost.INSTANCE;
        appHost.getWidgetSelectionController().onChange.removeListener(this.weatherListener2);
        appHost.removeListener(this.settingsListener);
    }

    @Override
    protected void onStart() {
        // The first refresh runs before the listeners are attached, so the widget draws once even
        // if no event ever arrives.
        updateIfIdle();
        this.widgetModel.getChangeSet().deltaDispatcher.addListener(this.locationListener2);
        AppHost.INSTANCE.getWidgetSelectionController().onChange.addListener(this.weatherListener2);
        this.viewUpdater.start();
    }

    @Override
    protected void onUpdate() {
        RemoteViews rv = createRemoteViews();
        if (rv == null) {
            return;
        }
        AppWidgetManager mgr = AppWidgetManager.getInstance(this.context);
        int widgetId = getWidgetId();
        mgr.updateAppWidget(widgetId, rv);
    }
}
