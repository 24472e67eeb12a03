/*
 * Holds view ids in public static int fields: thirty-one literal values in two runs, then ids read
 * from the app's R.id. The literals keep their written values whatever R holds, while the R-backed
 * fields take whatever R.id has when the class initializes. All but the last three fields are
 * non-final, so any code may reassign them and every later reader sees the change. The three
 * VIEW_ID_WEATHER_WIDGET fields are final.
 */
package app.res;

import yo.app.R;

public abstract class ViewIds {

    /**
     * Twenty-six literals, viewId01 to viewId26, listed in ascending value; nothing here enforces
     * that order or checks for duplicates.
     */
    public static int viewId01 = 2131361924;
    public static int viewId02 = 2131361925;
    public static int viewId03 = 2131361995;
    public static int viewId04 = 2131362034;
    public static int viewId05 = 2131362139;
    public static int viewId06 = 2131362264;
    public static int viewId07 = 2131362338;
    public static int viewId08 = 2131362370;
    public static int viewId09 = 2131362472;
    public static int viewId10 = 2131362473;
    public static int viewId11 = 2131362476;
    public static int viewId12 = 2131362494;
    public static int viewId13 = 2131362506;
    public static int viewId14 = 2131362513;
    public static int viewId15 = 2131362711;
    public static int viewId16 = 2131362722;
    public static int viewId17 = 2131362723;
    public static int viewId18 = 2131362724;
    public static int viewId19 = 2131362725;
    public static int viewId20 = 2131362727;
    public static int viewId21 = 2131362827;
    public static int viewId22 = 2131362868;
    public static int viewId23 = 2131362892;
    public static int viewId24 = 2131362901;
    public static int viewId25 = 2131362926;
    public static int viewId26 = 2131362931;

    /**
     * A second run of five literals, viewIdX01 to viewIdX05, also ascending and all larger than
     * every value in the first run.
     */
    public static int viewIdX01 = 2131362966;
    public static int viewIdX02 = 2131362968;
    public static int viewIdX03 = 2131362985;
    public static int viewIdX04 = 2131363077;
    public static int viewIdX05 = 2131363078;

    /**
     * Named view ids, handed out from R.
     */
    public static int abstractText = R.id.abstract_text;
    /**
     * Like abstractText above, each field down to weatherPlaceholder is named as the camelCase
     * form of the R.id it reads.
     */
    public static int allergyButton = R.id.allergy_button;
    public static int completeWeatherButton = R.id.complete_weather_button;
    public static int previewWeatherSwitch = R.id.preview_weather_switch;
    public static int sunWindButton = R.id.sun_wind_button;
    public static int uvIndexSwitch = R.id.uv_index_switch;
    public static int waterTemperatureSwitch = R.id.water_temperature_switch;
    public static int weatherStationButton = R.id.weather_station_button;
    public static int action = R.id.action;
    public static int addStationLink = R.id.add_station_link;
    public static int alertCard = R.id.alert_card;
    public static int areas = R.id.areas;
    public static int attribution = R.id.attribution;
    public static int badge = R.id.badge;
    public static int descriptionButton = R.id.description_button;
    public static int details = R.id.details;
    public static int eventDescription = R.id.event_description;
    public static int icon = R.id.icon;
    public static int list = R.id.list;
    public static int liveIndicator = R.id.live_indicator;
    public static int radio = R.id.radio;
    public static int selector = R.id.selector;
    public static int sourceLink = R.id.source_link;
    public static int sourceLogo = R.id.source_logo;
    public static int sourceSection = R.id.source_section;
    public static int sourceTitle = R.id.source_title;
    public static int text = R.id.text;
    public static int time = R.id.time;
    public static int title = R.id.title;
    public static int toolbar = R.id.toolbar;
    public static int weatherIcon = R.id.weather_icon;
    public static int weatherLabel = R.id.weather_label;
    public static int weatherPlaceholder = R.id.weather_placeholder;
    /**
     * Unlike every field above, these three are final, so they can't be reassigned after class
     * initialization; each is named VIEW_ID_ plus its R.id in upper case.
     */
    public static final int VIEW_ID_WEATHER_WIDGET_ICON = R.id.weather_widget_icon;
    public static final int VIEW_ID_WEATHER_WIDGET_PROGRESS = R.id.weather_widget_progress;
    public static final int VIEW_ID_WEATHER_WIDGET_TITLE = R.id.weather_widget_title;
}
