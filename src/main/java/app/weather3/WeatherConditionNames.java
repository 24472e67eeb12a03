/*
 * Read-only map from weather condition keys to display labels, with snowAndRain shown as Sleet.
 * Kotlin's mapOf keeps the listed order when iterating, and an unknown key gives null from get.
 */
package app.weather3;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

public abstract class WeatherConditionNames {
    private static final Map conditionLabels = MapsKt.mapOf(TuplesKt.to("rain", "Rain"), TuplesKt.to("snow", "Snow"), TuplesKt.to("snowAndRain", "Sleet"), TuplesKt.to("overcast", "Overcast"), TuplesKt.to("partlyCloudy", "Partly Cloudy"), TuplesKt.to("clear", "Clear"), TuplesKt.to("thunderstorm", "Thunderstorm"));

    public static final Map getConditionLabels() {
        return conditionLabels;
    }
}
