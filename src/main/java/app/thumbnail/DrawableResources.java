/*
 * Gives drawable resource ids public static int fields that other code reads when it needs an icon
 * or background. Most values come from R.drawable when the class initializes, and fifteen are
 * fixed literals. Two, NO_ICON and FALLBACK_ICON, are derived from other fields in this class, so
 * their order of declaration matters. No field is final, so any caller may overwrite one at run
 * time.
 */
package app.thumbnail;

import yo.app.R;

public abstract class DrawableResources {
    /**
     * Fixed integer literals that take no value from R, unlike the fields that follow.
     */
    public static int drawableId1 = 2131230954;
    public static int drawableId2 = 2131230973;
    public static int drawableId3 = 2131230974;
    public static int drawableId4 = 2131230975;
    public static int drawableId5 = 2131230980;
    public static int drawableId6 = 2131230983;
    public static int drawableId7 = 2131230984;
    public static int drawableId8 = 2131230985;
    public static int drawableId9 = 2131230989;
    public static int drawableId10 = 2131230990;
    public static int drawableId11 = 2131231024;
    public static int drawableId12 = 2131231078;
    public static int drawableId13 = 2131231082;
    public static int drawableId14 = 2131231083;
    public static int drawableId15 = 2131231172;

    /**
     * PLACEHOLDER and placeholder below hold the same id, R.drawable.placeholder; a run-time write
     * to one field leaves the other as it was.
     */
    public static int PLACEHOLDER = R.drawable.placeholder;
    public static int ROUNDED = R.drawable.rounded;
    public static int THUMB = R.drawable.thumb;
    /**
     * Camel-case fields sit alongside snake_case ones such as daypart_clear_moon, which keep the R
     * field's name as it is; both kinds are plain int ids.
     */
    public static int aboutIcon = R.drawable.about_icon;
    public static int airportIcon = R.drawable.airport_icon;
    public static int blockIcon = R.drawable.block_icon;
    public static int daypart_clear_moon = R.drawable.daypart_clear_moon;
    public static int daypart_clear_sun = R.drawable.daypart_clear_sun;
    public static int daypart_partly_cloudy_moon = R.drawable.daypart_partly_cloudy_moon;
    public static int daypart_partly_cloudy_sun = R.drawable.daypart_partly_cloudy_sun;
    public static int defaultWeatherIcon = R.drawable.default_weather_icon;
    public static int errorIcon = R.drawable.error_icon;
    public static int headerActionIcon = R.drawable.header_action_icon;
    public static int ic_update_downloaded = R.drawable.ic_update_downloaded;
    public static int ic_yowindow = R.drawable.ic_yowindow;
    public static int icon = R.drawable.icon;
    public static int locationIcon = R.drawable.location_icon;
    public static int locationMarker = R.drawable.location_marker;
    public static int menuIconFirst = R.drawable.menu_icon_first;
    public static int menuIconSecond = R.drawable.menu_icon_second;
    public static int notification_background = R.drawable.notification_background;
    public static int placeholder = R.drawable.placeholder;
    public static int recentIcon = R.drawable.recent_icon;
    public static int replyIcon = R.drawable.reply_icon;
    public static int reportBadIcon = R.drawable.report_bad_icon;
    public static int reportIcon = R.drawable.report_icon;
    public static int shadowBanIcon = R.drawable.shadow_ban_icon;
    public static int stationActive = R.drawable.station_active;
    public static int stationInactive = R.drawable.station_inactive;
    public static int suggestionIcon = R.drawable.suggestion_icon;
    public static int targetIcon = R.drawable.target_icon;
    public static int thumbnailPlaceholder = R.drawable.thumbnail_placeholder;
    /**
     * thunderstorm and weather_type_thunderstorm read two different R fields, so they can hold
     * different ids.
     */
    public static int thunderstorm = R.drawable.thunderstorm;
    public static int watchVideoIcon = R.drawable.watch_video_icon;
    public static int weather_icon = R.drawable.weather_icon;
    public static int weather_type_overcast = R.drawable.weather_type_overcast;
    public static int weather_type_rain = R.drawable.weather_type_rain;
    public static int weather_type_snow = R.drawable.weather_type_snow;
    public static int weather_type_snow_and_rain = R.drawable.weather_type_snow_and_rain;
    public static int weather_type_thunderstorm = R.drawable.weather_type_thunderstorm;
    // Weather icons: weather_icon_00.. in sequence, so an icon is defaultIcon plus its offset.
    public static int defaultIcon = R.drawable.weather_icon_00;
    // The radar's weather row: defaultIcon plus the picker's -1 (no condition read) is no icon; the default weather icon stands in.
    public static int NO_ICON = defaultIcon - 1;
    /**
     * Copies defaultWeatherIcon's value once, when the class initializes, so a later write to
     * defaultWeatherIcon does not reach FALLBACK_ICON; defaultWeatherIcon must stay declared
     * above, since a static initializer may not read a later field by its simple name.
     */
    public static int FALLBACK_ICON = defaultWeatherIcon;
    /**
     * shapeIconVariant is its own R id, not computed from shapeIcon.
     */
    public static int shapeIcon = R.drawable.shape_icon;
    public static int shapeIconVariant = R.drawable.shape_icon_variant;
    /**
     * Eight numbered color icons, then eight numbered bright icons below, each read from its own
     * R.drawable field and listed in numeric order.
     */
    public static int colorIcon1 = R.drawable.color_icon_1;
    public static int colorIcon2 = R.drawable.color_icon_2;
    public static int colorIcon3 = R.drawable.color_icon_3;
    public static int colorIcon4 = R.drawable.color_icon_4;
    public static int colorIcon5 = R.drawable.color_icon_5;
    public static int colorIcon6 = R.drawable.color_icon_6;
    public static int colorIcon7 = R.drawable.color_icon_7;
    public static int colorIcon8 = R.drawable.color_icon_8;
    public static int brightIcon1 = R.drawable.bright_icon_1;
    public static int brightIcon2 = R.drawable.bright_icon_2;
    public static int brightIcon3 = R.drawable.bright_icon_3;
    public static int brightIcon4 = R.drawable.bright_icon_4;
    public static int brightIcon5 = R.drawable.bright_icon_5;
    public static int brightIcon6 = R.drawable.bright_icon_6;
    public static int brightIcon7 = R.drawable.bright_icon_7;
    public static int brightIcon8 = R.drawable.bright_icon_8;
    /**
     * colorRangeFirst and colorRangeLast are two separate R ids; nothing in this class computes
     * any id between them.
     */
    public static int colorRangeFirst = R.drawable.color_range_first;
    public static int colorRangeLast = R.drawable.color_range_last;
    public static int brightRangeIcon = R.drawable.bright_range_icon;
    public static int colorBrightIcon = R.drawable.color_bright_icon;
}
