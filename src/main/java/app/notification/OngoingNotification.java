/*
 * Fills a notification builder with an ongoing weather notification for the location selected in a
 * NotificationHolder. populateBuilder is the entry point. It sets a standard view built by
 * createStandardView and fillViews, a small icon named after the current temperature, and a big
 * content view, then sets the title, text and tap intent. When useBigView is set, the big view is
 * the NotificationTimeBar forecast with the current weather section inserted by
 * addCurrentWeatherSection, which turns showConfigure on only while it fills that section. Every
 * tappable element gets a PendingIntent with a fixed request code: 30 for settings, 31 for the
 * store, 32 for main and permission, 42 for refresh, and codes derived from the item index for
 * forecast cells.
 */
package app.notification;

import app.alarm.NotificationOptions;
import app.background.AppHost;
import app.display2.DisplayUtils;
import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationSelector;
import app.moment.ModelChangeSet;
import app.navigation.MainIntents;
import app.notify.WidgetTheme;
import app.store.CoreModel;
import app.store.StoreType;
import app.ui.intent.ContextUtilsKt;
import app.ui.intent.DimensionUtils;
import app.ui.intent.PendingIntentFactory;
import app.util.AdsState;
import app.util.AppContextHolder;
import runtime.AppRuntime;
import app.res.BoolResources;
import app.util.CacheBuster;
import app.thumbnail.DimenResources;
import i18n.Localizer;
import logging.Logger;
import app.util.TemperatureConverter;
import time.TimeUtils;
import units.UnitFormatter;
import app.util.UnitLabels;
import app.util.UnitSet;
import app.weather.model.Precipitation;
import app.weather.model.WindDirection;
import app.weather.model.WindInfo;
import app.weather3.MomentWeather;
import app.weather3.WeatherIcons;
import app.weather3.WeatherText;
import app.weather3.WeatherTextTranslator;
import app.widget3.RemoteViewsUtils;
import app.widget4.PendingIntentProvider;
import app.widget4.TimeBarUiFactory;
import store.StoreLauncher;

import yo.app.R;
import yo.core.options.AppOptions;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.mp.model.YoModel;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Builds the ongoing weather notification: a small standard view with the current weather, plus an
 * optional big view that adds a forecast time bar from NotificationTimeBar.
 */
public class OngoingNotification {
    /**
     * Built once in the constructor with the style, width and column count. populateBuilder reads
     * its views, and setItemCount forwards to it.
     */
    private NotificationTimeBar notifier;
    /**
     * Supplies the selected location id, the forecast model and the current moment's weather that
     * every view and intent here reads.
     */
    protected NotificationHolder dataSource;
    /**
     * Read only by fillViews, and only below Android 12. It is true just while
     * addCurrentWeatherSection runs, so the settings button appears in the big view's current
     * weather section and not in the standard view.
     */
    private boolean showConfigure;
    /**
     * Set through setUseBigView before populateBuilder. It selects the forecast big view over the
     * plain one.
     */
    private boolean useBigView;
    private final Context context;
    /**
     * Resolved once from NotificationOptions.theme when the object is created. Its text, accent
     * and background colors are applied only when they are non-null, so a theme change needs a new
     * instance.
     */
    private final WidgetTheme themeColors;

    public OngoingNotification(Context context, NotificationHolder dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        this.themeColors = WidgetTheme.fromThemeId(NotificationOptions.theme);
        // Supplies the tap target for each forecast cell, and header and ordinary cells get
        // different targets.
        TimeBarUiFactory uiFactory = new TimeBarUiFactory() {
            @Override
            public PendingIntent createPendingIntent(int itemIndex, boolean isHeader, LocationInfo li, long moment) {
                // On a free license a header tap opens the store instead of the day view.
                // Otherwise it opens the selected location at that day, using request code
                // itemIndex + 1.
                if (isHeader) {
                    if (isFreeLicense()) {
                        return createStorePendingIntent(OngoingNotification.this.context);
                    }
                    return createDayIntent(moment, getItemId(itemIndex));
                }
                // Ordinary cells send a broadcast carrying the location id, the cell index and the
                // date. setPackage limits delivery to this app's own receivers.
                Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                intent.setPackage(OngoingNotification.this.context.getPackageName());
                intent.putExtra("locationId", OngoingNotification.this.dataSource.getNotificationTree().getSelectedId());
                intent.putExtra("extra_item_id", itemIndex);
                intent.putExtra("date", TimeUtils.formatDate(moment));
                return PendingIntentFactory.getBroadcastIntent(OngoingNotification.this.context, getItemId(itemIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            public PendingIntent createStorePendingIntent(Context context) {
                return PendingIntentFactory.getActivityIntent(context, 31, StoreLauncher.getStoreIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };
        // Intents for selected items go through createItemIntent, which uses request codes
        // itemIndex + 20.
        PendingIntentProvider itemIntentProvider = (itemIndex, isSelected, li, moment) -> createItemIntent(itemIndex, isSelected, li, moment);
        TimeBarStyle style = createConfig();
        notifier = new NotificationTimeBar(context, dataSource.getNotificationTree(), dataSource.getForecastModel(), style, uiFactory, itemIntentProvider);
        notifier.setFreeLicense(isFreeLicense());
        // The bar width starts from the device's smallest width in dp and is scaled to 55% on
        // large screens. For example, 800dp gives 440dp.
        int width = DisplayUtils.getSmallestWidthDp(context);
        int padding = 0;
        if (context.getResources().getBoolean(R.bool.large_screen)) {
            width = Math.round(width * 0.55f);
        }
        // The width is converted to pixels before padding is taken off. For example, 400dp at
        // density 2 gives 800px. On Android 12 and later, 48dp (96px) is removed from each side,
        // leaving 608px.
        width = DimensionUtils.dpToPx(context, width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            padding = DimensionUtils.dpToPx(context, 48);
            width = width - padding - padding;
        }
        notifier.setWidth(width);
        notifier.setColumnCount(8);
    }

    private PendingIntent createLocationPermissionIntent() {
        // Shares request code 32 with createMainIntent. The two are told apart as PendingIntents
        // only by this action string.
        Intent intent = MainIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
        return PendingIntentFactory.getActivityIntent(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMainIntent() {
        Intent intent = MainIntents.createMainIntent(context);
        return PendingIntentFactory.getActivityIntent(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createDayIntent(long moment, int tag) {
        // Opens the selected location at the given day. The caller's tag becomes the request code,
        // so each header cell keeps its own PendingIntent.
        String locationId = dataSource.getNotificationTree().getSelectedId();
        String dateString = TimeUtils.formatDate(moment);
        Intent intent = MainIntents.createLocationIntent(context, locationId, dateString, null);
        return PendingIntentFactory.getActivityIntent(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createUpdateIntent() {
        // The refresh button sends this broadcast, restricted to this package, with request code
        // 42.
        Intent intent = new Intent("yo.notification.UPDATE");
        intent.setPackage(context.getPackageName());
        return PendingIntentFactory.getBroadcastIntent(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps a wind angle in degrees to one of 16 arrow drawables. For example, 90° gives 90*16/360
     * = 4, so "narrow_4". An angle of exactly 360 wraps to index 0.
     */
    private String getWindArrowName(float angle) {
        int index = (int) (angle * 16 / 360) % 16;
        return "narrow_" + index;
    }

    /**
     * The margin fields of TimeBarStyle hold layout resource ids here, not sizes, and
     * NotificationTimeBar reads them that way.
     */
    private TimeBarStyle createConfig() {
        TimeBarStyle style = new TimeBarStyle();
        style.showTimeLabels = true;
        style.marginBottom = R.layout.forecast_notification_time_cell;
        style.marginEnd = R.layout.forecast_live_day_cell_layout;
        style.marginTop = R.layout.forecast_day_cell_layout;
        boolean showTemperature = false;
        style.showTemperature = showTemperature;
        style.marginStart = R.layout.forecast_notification_layout;
        style.compact = true;
        // ORing in 0xff000000 forces the default color to be fully opaque whatever alpha it
        // carried.
        style.baseColor = 0xff000000 | NotificationTimeBar.defaultColor;
        style.iconPackage = "color";

        // The theme id is read again here, not taken from themeColors. Only "night" also swaps to
        // the bright icon package.
        String theme = NotificationOptions.theme;
        WidgetTheme colors = WidgetTheme.fromThemeId(theme);
        style.backgroundColor = colors.backgroundColor;
        // The time bar's text takes the theme's accent color, not its text color.
        style.textColor = colors.accentColor;
        switch (theme) {
            case "day":
                style.selectedColor = 0xff658aa4;
                break;
            case "night":
                style.selectedColor = 0xff658aa4;
                style.iconPackage = "colorBright";
                break;
            default:
                style.selectedColor = 0xff658aa4;
                break;
        }
        return style;
    }

    /**
     * True only when all of these hold: Android 11 or later, background location not granted, the
     * selected location is "#home", and geolocation is active or no fixed home is set. Both
     * fillViews and populateBuilder use it to switch to the permission prompt.
     */
    private boolean shouldShowLocationPermission() {
        AdsState adsState = AdsState.INSTANCE;
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        String locationId = dataSource.getNotificationTree().getSelectedId();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && "#home".equals(locationId)
                && (locationManager.isGeoActive()
                    || !locationManager.hasFixedHome())
                ;
    }

    private boolean isFreeLicense() {
        return YoModel.INSTANCE.getLicenseManager().isFree();
    }

    private PendingIntent createItemIntent(int itemIndex, boolean isSelected, LocationInfo li, long moment) {
        // Opens the selected location at the tapped time. putLocationExtras then repeats the
        // location id and adds the time unless the moment is 0.
        String timeString = TimeUtils.formatTime(moment);
        String locationId = dataSource.getNotificationTree().getSelectedId();
        Intent intent = MainIntents.createLocationIntent(context, locationId, null, timeString);
        putLocationExtras(intent, li, moment);
        return PendingIntentFactory.getActivityIntent(context, getRequestCode(itemIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Inserts the current weather view into the given big view.
     */
    private void addCurrentWeatherSection(RemoteViews bigViews) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Runs only on Android 12 and later, where RemoteViews can set layout margins from a
            // dimension resource.
            bigViews.setViewLayoutMarginDimen(R.id.forecast_row1, 1, DimenResources.forecastRowMargin);
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        // The flag must be reset after filling. Otherwise the next createStandardView call would
        // also show the settings button.
        setShowConfigure(true);
        fillViews(rv);
        // Clearing the container first means repeated calls leave exactly one current weather
        // child.
        bigViews.removeAllViews(R.id.current_weather_section);
        bigViews.addView(R.id.current_weather_section, rv);
        setShowConfigure(false);
    }

    protected void fillViews(RemoteViews rv) {
        ModelChangeSet moment = dataSource.getMomentController();
        MomentWeather weather = moment.weather;
        // The night flag is the inverse of daylight, so the icon picker can choose a night
        // variant. A result of -1 means no icon and falls back to the app icon name.
        int momentType = AppHost.INSTANCE.getModel().getLocationCache().pickIconAdjusted(weather, !moment.astro.isDaylight());
        String iconName = momentType != -1 ? "weather_icons_color_large_" + CacheBuster.formatNumber(momentType) : "ic_yowindow";
        // Both -1 and the unsupported id hide the icon and its background. INVISIBLE keeps their
        // space in the layout, unlike GONE.
        boolean valid = momentType != WeatherIcons.INSTANCE.getUnsupported() && momentType != -1;
        int resourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        rv.setImageViewResource(R.id.weather_icon, resourceId);
        rv.setViewVisibility(R.id.weather_icon, valid ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.weather_icon_background, valid ? View.VISIBLE : View.INVISIBLE);

        Precipitation precipitation = weather.getSky().getPrecipitation();
        float probability = precipitation.getProbability();
        // The chance is shown only when some precipitation is reported and its probability is a
        // number. The fraction is rounded to a percent, so 0.35 becomes "35%".
        boolean showChance = precipitation.isAnyPrecipitation() && !Float.isNaN(probability);
        int chanceViewId = R.id.precipitation_chance;
        rv.setViewVisibility(chanceViewId, showChance ? View.VISIBLE : View.GONE);
        if (showChance) {
            String chance = Math.round(probability * 100) + "%";
            rv.setTextViewText(chanceViewId, chance);
            if (themeColors.textColor != null) {
                rv.setTextColor(chanceViewId, themeColors.textColor);
            }
        }
        LocationSelector locationSelector = dataSource.getNotificationTree();
        String id = locationSelector.getSelectedId();
        // "?" stands in for the name when no location is selected.
        String locationName = "?";
        if (id != null) {
            locationName = locationSelector.getCurrentInfo().getName();
        }

        int colorInt;
        if (themeColors.themeId.equals("day")) {
            colorInt = 0xcc000000;
        } else if (themeColors.themeId.equals("default")) {
            context.getResources().getBoolean(BoolResources.useDefaultTextColor);
            colorInt = ContextUtilsKt.obtainStyledAttrs(AppContextHolder.INSTANCE.getContext(), R.style.NotificationText, new int[]{android.R.attr.textColor}).textColor;
            if (colorInt == 0) colorInt = 0xccffffff;
        } else {
            colorInt = 0xccffffff;
        }

        int alpha = Color.alpha(colorInt);

        // The arrow needs real, non-forced weather and a fixed direction. Variable or missing
        // directions hide it with GONE.
        boolean showWindArrow = weather.getHasWeather() && !weather.isForced() && weather.getWind().getDirection().hasDirection() && !weather.getWind().getDirection().isVariable();
        if (showWindArrow) {
            String arrowName = getWindArrowName(weather.getWind().getDirection().getDegrees());
            resourceId = context.getResources().getIdentifier(arrowName, "drawable", context.getPackageName());
            rv.setImageViewResource(R.id.wind_arrow, resourceId);
        }
        rv.setViewVisibility(R.id.wind_arrow, showWindArrow ? View.VISIBLE : View.GONE);
        // The top line is the wind description, two spaces, then the location name. Without real
        // weather, or when getWindDescription returns null, it is just the name.
        String top = "";
        if (weather.getHasWeather() && !weather.isForced()) {
            String description = getWindDescription(weather);
            if (description == null) {
                description = "";
            }
            top = description;
        }
        String windString = top;
        if (!TextUtils.isEmpty(top)) {
            windString += "  ";
        }
        top = windString + locationName;

        // The bottom line holds the feels-like text for real, non-forced weather. When there is no
        // weather and no connection, it is replaced by "No connection".
        String bottom = "";
        if (weather.getHasWeather()) {
            if (!weather.isForced()) {
                String s = WeatherText.describeFeelsLike(weather);
                if (s != null) {
                    bottom = s;
                }
            }
        }
        if (!weather.getHasWeather() && !app.http.transfer.TransferManager.isConnected()) {
            bottom = Localizer.localize("No connection");
        }

        rv.setTextViewText(R.id.top, top);
        if (themeColors.textColor != null) {
            rv.setTextColor(R.id.top, themeColors.textColor);
        }

        rv.setTextViewText(R.id.bottom, bottom);
        if (themeColors.accentColor != null) {
            rv.setTextColor(R.id.bottom, themeColors.accentColor);
        }

        String temperatureString = WeatherText.formatWeatherTemperature(weather, false, true);
        // A bare "?" from the formatter is shown as " ? ".
        if ("?".equals(temperatureString)) {
            temperatureString = " ? ";
        }
        rv.setTextViewText(R.id.temperature, temperatureString);
        // The settings button, its tint and its click target (request code 30) are set only below
        // Android 12. From 12 on, the configure view is not touched here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rv.setViewVisibility(R.id.configure, showConfigure ? View.VISIBLE : View.GONE);
            RemoteViewsUtils.setColorFilterOpaque(rv, R.id.configure_iv,
                    ContextCompat.getColor(context, R.color.weather_notification_lock_color));
            Intent intent = new Intent(context, NotificationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntentFactory.getActivityIntent(context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.configure, pendingIntent);
        }
        if (themeColors.backgroundColor != null) {
            RemoteViewsUtils.setBackgroundColor(rv, R.id.notification_layout, themeColors.backgroundColor);
        }
        // The permission banner is computed once per fill. On Android 12 and later, the current
        // weather block is pushed down by a dimension margin while the banner shows, and the
        // margin is reset to 0 when it does not.
        boolean shouldShowLocationPermission = shouldShowLocationPermission();
        rv.setViewVisibility(R.id.no_geo_location_access, shouldShowLocationPermission ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int topMargin = shouldShowLocationPermission ? context.getResources().getDimensionPixelSize(DimenResources.geoLocationMargin) : 0;
            rv.setViewLayoutMargin(R.id.current_weather, 1, topMargin, 0);
        }
        if (shouldShowLocationPermission) {
            // With fine location granted, a refresh button sends the update broadcast. Without it,
            // below Android 12, a "Change" button opens the permission flow instead.
            boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                rv.setViewVisibility(R.id.enable_button, fine ? View.GONE : View.VISIBLE);
                if (!fine) {
                    rv.setTextViewText(R.id.enable_button, Localizer.localize("Change"));
                    PendingIntent permissionIntent = createLocationPermissionIntent();
                    rv.setOnClickPendingIntent(R.id.enable_button, permissionIntent);
                }
            }
            rv.setViewVisibility(R.id.refresh_image, fine ? View.VISIBLE : View.GONE);
            if (fine) {
                PendingIntent updateIntent = createUpdateIntent();
                rv.setOnClickPendingIntent(R.id.refresh_image, updateIntent);
                RemoteViewsUtils.setColorFilterOpaque(rv, R.id.refresh_image, 0xff117eb1);
            }
            // The whole banner also opens the permission flow, whatever the fine-location state.
            PendingIntent permissionIntent = createLocationPermissionIntent();
            rv.setOnClickPendingIntent(R.id.no_geo_location_access, permissionIntent);
            rv.setTextViewText(R.id.geo_location_error_txt, Localizer.localize("Location permission required"));
            rv.setTextViewText(R.id.geo_location_setup_text, Localizer.localize("Tap to setup"));
            if (themeColors.textColor != null) {
                rv.setTextColor(R.id.geo_location_error_txt, themeColors.textColor);
            }
            if (themeColors.accentColor != null) {
                rv.setTextColor(R.id.geo_location_setup_text, themeColors.accentColor);
            }
        }
        // Tapping the current weather block opens the main screen.
        PendingIntent mainIntent = createMainIntent();
        rv.setOnClickPendingIntent(R.id.current_weather, mainIntent);
    }

    public void populateBuilder(NotificationCompat.Builder builder) {
        int buildVersion = AppOptions.instance.getVersionCode();
        // The standard view is always the collapsed content, even when a big view is used.
        builder.setContent(createStandardView());

        // The small icon comes from getTemperatureIconName, so it shows the rounded current
        // temperature.
        int smallIconResourceId = getIconResource();
        builder.setSmallIcon(smallIconResourceId);

        // Without the forecast big view, Android 7.0 and later get a fresh copy of the standard
        // view as big content. Earlier versions get no big view.
        if (useBigView) {
            RemoteViews remoteViews = notifier.buildRemoteViews();
            addCurrentWeatherSection(remoteViews);
            builder.setCustomBigContentView(remoteViews);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(createStandardView());
        }

        MomentWeather weather = dataSource.getMomentController().weather;
        LocationSelector locationSelector = dataSource.getNotificationTree();
        String id = locationSelector.getSelectedId();
        String locationName = id != null ? locationSelector.getCurrentInfo().getName() : "";
        // Prefixes are prepended, feels-like first and then wind. The text reads "Wind <wind>
        // <feels-like> <name>", and each part is present only when available.
        if (weather.getHasWeather() && !weather.isForced()) {
            String description = getWindDescription(weather);
            if (weather.getFeelsLike().isAvailable()) {
                locationName = WeatherText.describeFeelsLike(weather) + " " + locationName;
            }
            if (description != null) {
                locationName = Localizer.localize("Wind") + " " + description + " " + locationName;
            }
        }

        // The title is the translated cloud description, or "?" when there is no real weather.
        String contentTitle = weather.getHasWeather() && !weather.isForced() ? WeatherTextTranslator.INSTANCE.translate(weather.getSky().getClouds().getValue()) : "?";
        String contentText = locationName;
        PendingIntent contentIntent = createMainIntent();
        // The permission prompt overrides the title, the text and the tap target together.
        boolean permission = shouldShowLocationPermission();
        if (permission) {
            contentTitle = Localizer.localize("Tap to setup");
            contentText = Localizer.localize("Location permission required");
            contentIntent = createLocationPermissionIntent();
        }

        // Title, text and intent are set only for version codes 783 and above. For one specific
        // store type the method returns here without setting them.
        if (buildVersion >= 783) {
            if (CoreModel.store == StoreType.HUAWEI) return;
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);
        }
    }

    public RemoteViews createStandardView() {
        // The current weather layout is filled separately and placed into this layout's container,
        // after the container is cleared.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);

        RemoteViews currentWeatherView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        fillViews(currentWeatherView);
        rv.removeAllViews(R.id.notification_container);
        rv.addView(R.id.notification_container, currentWeatherView);
        return rv;
    }

    protected String getTemperatureIconName() {
        ModelChangeSet moment = dataSource.getMomentController();
        MomentWeather weather = moment.weather;
        float temperature = getTemperature();
        // Forced weather hides the temperature. It is logged with the update time in the
        // location's zone and then treated as unknown.
        if (weather.isForced()) {
            Logger.log("OngoingNotification.weather.isExpired, temperature hidden. updateTime.local="
                    + TimeUtils.formatTime(TimeUtils.toLocalTime(weather.getUpdateTime().value, moment.location.getCurrentInfo().getTimeZone())));
            temperature = Float.NaN;
        }
        // An unknown temperature gives the transparent icon in place of a number.
        if (Float.isNaN(temperature)) {
            return "ic_yowindow_transparent";
        }
        // Clamped to the range covered by the temperature icons
        int intValue = temperature >= 0 ? temperature > 130 ? 130 : Math.round(temperature) : temperature < -60 ? -60 : Math.round(temperature);
        // Examples: 25.6 gives "t26", -3.4 gives "t_3", 140 gives "t130" and -75 gives "t_60". A
        // value of -0.4 rounds to 0 and gives "t0".
        String prefix = (intValue >= 0) ? "t" : "t_";
        return prefix + Integer.toString(Math.abs(intValue));
    }

    Float getTemperature() {
        float temperature = dataSource.getMomentController().weather.getTemperature().getValue();
        // The raw value is converted between the temperature unit of the "cwf" unit system and the
        // default unit before an icon is picked. The provider unit is passed first and the default
        // unit second.
        UnitSet providerUnits = UnitFormatter.getUnitSystem("cwf");
        UnitSet defaultUnits = UnitFormatter.getDefaultUnits();
        String from = defaultUnits.getUnit("temperature");
        String to = providerUnits.getUnit("temperature");
        return TemperatureConverter.INSTANCE.convert(to, from, temperature);
    }

    protected String getWindDescription(MomentWeather weather) {
        WindInfo wind = weather.getWind();
        float speed = wind.getSpeed().getValue();
        // A missing speed gives null, and callers show no wind text.
        if (Float.isNaN(speed)) {
            return null;
        }
        String s = UnitFormatter.format("wind_speed", Math.abs(speed), false);
        float gusts = wind.getGusts().getValue();
        // Gusts are appended only when they differ from the speed by more than 0.01. For example,
        // speed 5 and gusts 8 give "5-8", followed by the default wind unit label.
        if (!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
            s += "-" + UnitFormatter.format("wind_speed", Math.abs(gusts), false);
        }
        s += " " + UnitLabels.getLabel(UnitFormatter.getDefaultUnits().getUnit("wind_speed"));
        WindDirection direction = wind.getDirection();
        // A variable direction ends the text with "Variable" and no angle. Otherwise the formatted
        // direction is added in parentheses when the angle is a number.
        if (direction.isVariable()) {
            return s + " " + Localizer.localize("Variable");
        }
        float angle = direction.getDegrees();
        if (!Float.isNaN(angle)) {
            s += " (" + WeatherText.formatWindDirection(angle, true, false) + ")";
        }
        return s;
    }

    protected int getItemId(int i) {
        // Index i gives request code i + 1 for header and broadcast intents, so index 0 gets 1.
        return i + 1;
    }

    /**
     * Returns small icon resource id.
     */
    public int getIconResource() {
        String iconName = getTemperatureIconName();
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    protected int getRequestCode(int itemIndex) {
        // Index i gives request code i + 20 for item activity intents. For indices below 19 these
        // codes do not overlap the i + 1 codes.
        return itemIndex + 20;
    }

    public void setShowConfigure(boolean showConfigure) {
        this.showConfigure = showConfigure;
    }

    public void setUseBigView(boolean isOngoing) {
        useBigView = isOngoing;
    }

    public void setItemCount(int value) {
        // Forwarded to the time bar, which sets how many forecast items it lays out.
        notifier.setItemCount(value);
    }

    protected void putLocationExtras(Intent intent, LocationInfo li, long moment) {
        intent.putExtra("locationId", dataSource.getNotificationTree().getSelectedId());
        // A moment of 0 means no time, so the "time" extra is left off.
        if (moment != 0) intent.putExtra("time", TimeUtils.formatTime(moment));
    }
}
