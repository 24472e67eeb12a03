/*
 * Builds the RemoteViews for a weather widget and pushes them to AppWidgetManager.
 * buildRemoteViews looks up the pending location, then fills in the background, the location name,
 * the temperature, the icon and a click intent, using view ids from the subclass's createViewIds.
 * Subclasses implement createRemoteViews and choose the layout, and onUpdate sends the result.
 * onStart subscribes to weather model changes and widget selection changes; onDisposed
 * unsubscribes from both. These events, and widget option changes, all go through updateIfIdle.
 */
package app.widget;

import app.location.LocationInfo;
import app.location.LocationRepository;

import app.weather3.MomentWeather;
import app.weather3.WeatherText;

import app.widget2.MiniWidgetLayout;

import app.background.AppHost;

import app.widget3.RemoteViewsUtils;

import styling.WidgetStyler;

import logging.Logger;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public abstract class BaseWidgetController extends WidgetController {
    /**
     * Each lambda is stored in a field so that onDisposed removes the same object that onStart
     * added.
     */
    private ChangeListener themeListener = event -> onThemeEvent((Event) event);
    private ChangeListener settingsListener = event -> onSettingsEvent((Event) event);

    public BaseWidgetController(Context context, WidgetInfo widgetInfo, String logName) {
        super(context, widgetInfo, logName);
        // This runs inside the superclass constructor call of any subclass, so a subclass override
        // of onStateRestored runs before that subclass's own fields are initialized.
        onStateRestored(getAppWidgetOptions());
    }

    private void onSettingsEvent(Event event) {
        updateIfIdle();
    }

    /**
     * True when the style uses a bold font or the device theme; subclasses use it to pick a bold
     * or device-theme layout.
     */
    protected boolean isSimpleTheme() {
        WidgetSettings style = getStyle();
        return style.boldFont || style.theme == WidgetSettings.ThemeType.THEME_DEVICE;
    }

    protected void onStateRestored(Bundle appWidgetOptions) {
    }

    protected abstract ViewIds createViewIds();
    /**
     * Resource ids of the four views that buildRemoteViews fills; each subclass supplies the ids
     * for its own layouts.
     */
    protected class ViewIds {
        public int backgroundId;
        public int locationNameId;
        public int temperatureId;
        public int iconId;
    }

    /**
     * availableWidth is in dp and matters only to the font-size fitting step.
     */
    protected RemoteViews buildRemoteViews(int availableWidth, int defaultLayoutId) {
        String locationId = this.widgetModel.getLocationModel().getPendingId();
        LocationInfo info = LocationRepository.findById(locationId);
        // Returns null when the pending location id is not in the repository; callers pass the
        // null up and skip the widget update.
        if (info == null) {
            Logger.info(this.getLogName(), "info is null, locationId=" + locationId + ", skipped");
            return null;
        } else {
            MomentWeather weather = this.widgetModel.getWeatherModel().weather;
            if (Logger.debugEnabled) {
                Logger.debug(getLogName(), "location name=" + info.getName());
            }
            RemoteViews views = new RemoteViews(this.context.getPackageName(), defaultLayoutId);
            ViewIds viewIds = createViewIds();
            WidgetSettings settings = getStyle();

            // With the device theme no background is applied, so the layout's own background
            // stays.
            if (settings.theme != WidgetSettings.ThemeType.THEME_DEVICE) {
                WidgetStyler.applyBackground(views, viewIds.backgroundId, getStyle(), this.widgetModel.getBackgroundOptions());
            }

            views.setTextViewText(viewIds.locationNameId, info.getDisplayName());
            applyTextColor(views, viewIds.locationNameId);

            String temperature = WeatherText.formatWeatherTemperature(weather, false, false);
            views.setTextViewText(viewIds.temperatureId, temperature);

            // fit the temperature text into the available width
            if (this.widgetModel.getDisplayInfo().textSizeMode == 1) {
                MiniWidgetLayout layout = new MiniWidgetLayout();
                layout.text = temperature;
                layout.availableWidth = availableWidth;
                layout.updateFontSize();
                // This step runs only when textSizeMode is 1; MiniWidgetLayout works out the font
                // size from the temperature text and the width.
                int newFontSize = layout.getFontSize();
                RemoteViewsUtils.setTextSizeDip(views, viewIds.temperatureId, newFontSize);
            }
            applyTextColor(views, viewIds.temperatureId);

            String iconSet = settings.resolveIconSet(this.context);
            WidgetStyler.applyIcon(views, viewIds.iconId, iconSet, this.widgetModel.getWeatherModel());

            // Tapping the background view fires the open intent.
            views.setOnClickPendingIntent(viewIds.backgroundId, getOpenPendingIntent());
            return views;
        }
    }

    private void onThemeEvent(Event event) {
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
        // Intents are ignored before a model exists or while the controller is disabled.
        if (this.widgetModel == null || !this.isEnabled()) {
            return;
        }

        // The app is launched only when the intent carries a locationId extra.
        if (intent.getExtras().getString("locationId") != null) {
            launchApp(null, null);
        }

    }

    @Override
    protected void onDisposed() {
        widgetModel.getWeatherModel().onChange.removeListener(settingsListener);
        AppHost.INSTANCE.getWidgetSelectionController().onChange.removeListener(themeListener);
    }

    @Override
    protected void onStart() {
        updateIfIdle();
        widgetModel.getWeatherModel().onChange.addListener(settingsListener);
        AppHost.INSTANCE.getWidgetSelectionController().onChange.addListener(themeListener);
    }

    @Override
    protected void onUpdate() {
        // Skips the update while the widget selection controller is not available.
        if (AppHost.INSTANCE.getWidgetSelectionController() == null) {
            return;
        }

        RemoteViews views = createRemoteViews();
        // Null means buildRemoteViews found no location, so the widget keeps its current views.
        if (views == null)
            return;

        AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
        manager.updateAppWidget(this.getWidgetId(), views);
    }
}
