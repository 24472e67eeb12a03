package app.weather3;

import tuples.Pair2;

import kotlin.collections.MapsKt;

import java.util.Map;

public abstract class WeatherConditionNames {
    /**
     * Maps condition keys to display labels; snowAndRain is shown as Sleet.
     */
    private static final Map conditionLabels = MapsKt.mapOf(Pair2.of("rain", "Rain"), Pair2.of("snow", "Snow"), Pair2.of("snowAndRain", "Sleet"), Pair2.of("overcast", "Overcast"), Pair2.of("partlyCloudy", "Partly Cloudy"), Pair2.of("clear", "Clear"), Pair2.of("thunderstorm", "Thunderstorm"));

    /**
     * Returns the shared map itself, not a copy.
     */
    public static final Map getConditionLabels() {
        return conditionLabels;
    }
}
