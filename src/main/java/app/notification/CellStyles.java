/*
 * Sorts a moment's weather into icon code 2 (mostly cloudy), 3 (rain) or 1 (anything else), and
 * maps a code plus a day or night flag to an ARGB cell color.
 */
package app.notification;

import debug.Assert;

import app.weather3.MomentWeather;

public abstract class CellStyles {

    public static int getIconCode(MomentWeather weather) {
        // The cloud check runs first, so mostly cloudy weather that also has rain still yields 2.
        boolean isMostlyCloudy = Assert.isEqual(weather.getSky().getClouds().getValue(), "mostlyCloudy");
        if (isMostlyCloudy) {
            return 2;
        }
        if (weather.getSky().getPrecipitation().isRain()) {
            return 3;
        }
        return 1;
    }

    public static int getCellColor(int iconCode, boolean night) {
        switch (iconCode) {
            default:
                return night ? 0xff222F55 : 0xff3C73AA;
            case 2:
                return night ? 0xff31444A : 0xff4B7D94;
            case 3:
                if (night) {
                    return 0xff3B4143;
                }
                return 0xff838C97;
        }
    }
}
