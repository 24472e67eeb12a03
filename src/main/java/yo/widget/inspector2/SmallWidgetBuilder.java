/*
 * Fills a SmallInspectorWidget from a ModelChangeSet and the public display parameters, which must
 * be set before buildWidget because every fill step reads them. It also handles intents carrying a
 * location id, switching the app's widget selection when the host is paused, or otherwise opening
 * the app.
 */
package yo.widget.inspector2;

import widgets.DisplayParams;
import widgets.WidgetBase;
import widgets.WidgetLocationParams;

import debug.Assert;

import app.location.LocationManager2;
import app.location.LocationSelector;

import app.weather3.MomentWeather;
import app.weather3.WeatherIconPicker;
import app.weather3.WeatherText;

import app.time.ForecastState;

import app.weather.model.WindDirection;
import app.weather.model.WindInfo;

import units.UnitFormatter;
import app.util.UnitLabels;
import units.UnitLabel;

import app.background.AppHost;

import i18n.Localizer;

import runtime.AppRuntime;

import app.moment.ModelChangeSet;

import widget.WidgetSelectionController;

import widget.WidgetIcons;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SmallWidgetBuilder {
    private Context context;
    private final LocationSelector locationSource;
    private final ModelChangeSet weatherState;
    /**
     * Must be non-null before buildWidget; it supplies colors, alpha, background shape, icon name,
     * theme and request code.
     */
    public DisplayParams display;
    public WidgetLocationParams settings;
    private boolean showClickIntent;

    public SmallWidgetBuilder(ModelChangeSet weather, LocationSelector source) {
        this.context = AppRuntime.getInstance().getContext();
        this.locationSource = source;
        this.weatherState = weather;
    }

    /**
     * Despite its name, this returns an icon index from WeatherIconPicker, which fillText adds to
     * the default icon resource.
     */
    private int formatTemperature(MomentWeather weather, boolean pending) {
        return new WeatherIconPicker().pickIconAdjusted(weather, pending);
    }

    private void applyDisplay(SmallInspectorWidget widget) {
        DisplayParams params = this.display;
        widget.backgroundColor = params.backgroundColor;
        widget.backgroundAlpha = params.alpha;
    }

    private void applyBackground(SmallInspectorWidget widget) {
        DisplayParams params = this.display;
        widget.backgroundRes = params.roundedTop ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        widget.textColor = params.textColor;
    }

    private void fillText(SmallInspectorWidget widget) {
        MomentWeather weather = this.weatherState.weather;
        // The icon, wind text and feels-like text all require weather that is present and not
        // forced; the temperature text is set in every case.
        widget.hasIcon = weather.getHasWeather() && !weather.isForced();
        widget.iconName = this.display.iconName;
        boolean isNowPending = this.weatherState.hasPendingChanges();
        widget.iconStyle = WidgetIcons.INSTANCE.getDefaultIconRes() + formatTemperature(weather, isNowPending);
        if(weather.getHasWeather() && !weather.isForced()) {
            String windText = buildWindText(weather);
            if(windText != null) {
                widget.windText = Localizer.localize("Wind") + " " + windText;
            }
        }
        if(weather.getHasWeather() && !weather.isForced()) {
            String text = WeatherText.describeFeelsLike(weather);
            if(text != null) {
                widget.descriptionText = text;
            }
        }
        widget.temperatureText = WeatherText.formatWeatherTemperature(weather, false, true);
        // The PendingIntent is always created but is attached only when showClickIntent is set.
        PendingIntent clickIntent = WidgetController.createPendingIntent(this.context, this.display.requestCode, this.locationSource.getSelectedId(), 7);
        if(getShowClickIntent()) {
            widget.clickIntent = clickIntent;
        }
    }

    /**
     * Returns null when the wind speed is NaN. Otherwise it builds the speed, an optional gust
     * range, the unit label and the direction. For example, speed 5 with gusts 9 gives both
     * formatted values joined by a hyphen, while gusts of 5.005 differ by no more than 0.01 and
     * are left out. Signs are dropped via Math.abs before formatting and comparing.
     */
    protected String buildWindText(MomentWeather weather) {
        WindInfo windInfo = weather.getWind();
        float speedValue = windInfo.getSpeed().getValue();
        if(Float.isNaN(speedValue)) {
            return null;
        }
        String unitKey = "wind_speed";
        String value = UnitFormatter.format(unitKey, Math.abs(speedValue), false);
        float gustsValue = windInfo.getGusts().getValue();
        boolean shouldAddGusts = !Float.isNaN(gustsValue) && Math.abs(Math.abs(speedValue) - Math.abs(gustsValue)) > 0.01;
        String wind = value;
        if(shouldAddGusts) {
            wind = wind + "-" + UnitFormatter.format(unitKey, Math.abs(gustsValue), false);
        }
        String unitLabel = UnitLabels.getLabel(UnitFormatter.getUnitSystem().getUnit(unitKey));
        wind = wind + " " + UnitLabel.format(unitLabel);
        WindDirection direction = windInfo.getDirection();
        // A variable direction is written as the localized word; otherwise a non-NaN direction is
        // added in parentheses, and a NaN one adds nothing.
        if(direction.isVariable()) {
            wind += " " + Localizer.localize("Variable");
        } else {
            float dir = direction.getValue();
            if(!Float.isNaN(dir)) {
                wind += " (" + WeatherText.formatWindDirection(dir, true, false) + ")";
            }
        }
        return wind;
    }

    public WidgetBase buildWidget() {
        SmallInspectorWidget widget = new SmallInspectorWidget();
        // The theme flag is set first because the widget's own rendering uses it to skip manual
        // colors.
        widget.useDeviceTheme  = this.display.themeType == WidgetSettings.ThemeType.THEME_DEVICE;
        applyDisplay(widget);
        applyBackground(widget);
        fillText(widget);
        return widget;
    }

    public void handleLocationIntent(Intent intent) {
        if (this.weatherState == null) return;
        String location = intent.getStringExtra("locationId");
        if(location == null) return;
        // When the location is not switched, because the host is running or the selection already
        // matches, the app is opened on the currently selected location.
        if (!selectLocation(location)) {
            WidgetController.openApp(this.context, this.locationSource.getSelectedId(), null, null);
        }
        return;
    }

    public boolean getShowClickIntent() {
        return this.showClickIntent;
    }

    public void setShowClickIntent(boolean value) {
        this.showClickIntent = value;
    }

    protected boolean selectLocation(String locationId) {
        AppHost appHost = AppHost.INSTANCE;
        // The selection is changed only while AppHost reports itself paused.
        if(!appHost.isPaused()) {
            return false;
        }
        WidgetSelectionController controller = appHost.getWidgetSelectionController();
        ForecastState forecastMoment = this.weatherState.moment;
        LocationManager2 manager = appHost.getModel().getLocationManager();

        String id = controller.getLocation();
        String resolvedId = manager.resolveId(id);
        ForecastState currentMoment = controller.getMoment();

        // The raw and resolved controller ids are both compared, so an id that resolves to the
        // requested location also counts as already selected, provided the moment is equal too.
        if(currentMoment.equals(forecastMoment) && (Assert.isEqual(id, locationId) || Assert.isEqual(resolvedId, locationId))) {
            return false;
        }
        controller.updateLocationAndMoment(locationId, forecastMoment);
        return true;
    }
}
