/*
 * Exposes the location screens' R view ids as static int fields, so Java and Kotlin callers read
 * them through one class. The fields are not final, so a value reassigned here is what every later
 * reader gets.
 */
package app.permission;

import yo.app.R;

/**
 * View ids of the location screens, handed out from R.
 */
public abstract class Ids {
    public static int list = R.id.list;
    public static int title = R.id.title;
    /**
     * Holds the same R.id.fragment_container as locationPicker below, so both screens look up one
     * container id, yet each field can be reassigned on its own.
     */
    public static int locationProperties = R.id.fragment_container;
    public static int toolbar = R.id.toolbar;
    public static int advancedSection = R.id.advanced_section;
    public static int advancedTitle = R.id.advanced_title;
    public static int renameItem = R.id.rename_item;
    public static int setHomeItem = R.id.set_home_item;
    public static int homeSection = R.id.home_section;
    public static int homeIcon = R.id.home_icon;
    public static int homeSwitch = R.id.home_switch;
    public static int homeLabel = R.id.home_label;
    public static int landscapeRow = R.id.landscape_row;
    public static int landscapeTitle = R.id.landscape_title;
    public static int landscapeValue = R.id.landscape_value;
    public static int seasonSection = R.id.season_section;
    public static int seasonSwitch = R.id.season_switch;
    public static int seasonOverride = R.id.season_override;
    public static int seasonReset = R.id.season_reset;
    public static int locationSection = R.id.location_section;
    public static int locationLabel = R.id.location_label;
    public static int locationText = R.id.location_text;
    public static int weatherTitle = R.id.weather_title;
    public static int weatherContainer = R.id.weather_container;
    public static int locationPicker = R.id.fragment_container;
    /**
     * These two fields use snake_case names, unlike the fields above.
     */
    public static int results_view = R.id.results_view;
    public static int search_view = R.id.search_view;
}
