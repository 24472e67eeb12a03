/*
 * Reads the temperature from a weather period's weather through its interpolator. It returns the
 * interpolator's value, or null when no value is provided.
 */
package app.measure;

import app.weather3.WeatherPeriod;

import parameter.Interpolator2;

public abstract class ValueExtractor {

    public static final Float extractValue(WeatherPeriod weatherPeriod) {
        return readValue(weatherPeriod);
    }

    private static final Float readValue(WeatherPeriod weatherPeriod) {
        Interpolator2 interpolator = weatherPeriod.getWeather().getTemperature();
        // Null marks a missing temperature, so callers must check before unboxing the returned
        // Float.
        if (!interpolator.isProvided()) {
            return null;
        }
        return interpolator.getValue();
    }
}
