/*
 * Holds resource ids in public static int fields: fourteen literal values and a run of layout ids
 * read from the app's R class. No field is final, so any code can reassign one and every later
 * reader sees that value.
 */
package app.res;

import yo.app.R;

public abstract class ResourceIds {
    /**
     * These are literal values, so they stay as written whatever R holds.
     */
    public static int resourceId01 = 2131558489;
    public static int resourceId02 = 2131558490;
    public static int resourceId03 = 2131558533;
    public static int resourceId04 = 2131558556;
    public static int resourceId05 = 2131558656;
    public static int resourceId06 = 2131558810;
    public static int resourceId07 = 2131558833;
    public static int resourceId08 = 2131558834;
    public static int resourceId09 = 2131558835;
    public static int resourceId10 = 2131558836;
    public static int resourceId11 = 2131558871;
    public static int resourceId12 = 2131558872;
    public static int resourceId13 = 2131558873;
    public static int resourceId14 = 2131558877;
    public static int weatherTypeView = R.layout.weather_type_view;
    public static int weather_type_item = R.layout.weather_type_item;
    public static int activityForecastWeatherSettings = R.layout.activity_forecast_weather_settings;
    public static int locationWeatherSettings = R.layout.location_weather_settings;
    public static int activityWeatherAlert = R.layout.activity_weather_alert;
    public static int activityWeatherAlertList = R.layout.activity_weather_alert_list;
    /**
     * Reads the weather_alert_card layout despite the field's name.
     */
    public static int itemWeatherAlert = R.layout.weather_alert_card;
    // the station weather fragment's layout
    public static int RESOURCE_ID_FRAGMENT_STATION_WEATHER = R.layout.fragment_station_weather;
}
