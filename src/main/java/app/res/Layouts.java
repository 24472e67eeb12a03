/*
 * Static int fields hold R.layout ids copied at class load, not views; besides the item layouts it
 * also carries the location properties, weather properties fragment and weather settings layouts.
 */
package app.res;

import yo.app.R;

/**
 * Row layouts of the station list (StationListAdapter), handed out from R.
 */
public abstract class Layouts {
    public static int addStationItem = R.layout.add_station_item;
    public static int headerItem = R.layout.header_item;
    public static int providerItem = R.layout.provider_item;
    public static int stationItem = R.layout.station_item;
    public static int locationProperties = R.layout.location_properties;
    public static int weather_properties_fragment = R.layout.weather_properties_fragment;
    public static int LAYOUT_WEATHER_SETTINGS = R.layout.weather_settings;
}
