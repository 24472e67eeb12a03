/*
 * Builds implicit intents for the current-weather and forecast-weather settings actions. An
 * optional Bundle2 is copied into the extras by turning it into a map and then into an Android
 * Bundle; a null bundle yields an intent with no extras.
 */
package app.weather.intent;

import app.data.Bundle2;

import android.content.Intent;

import app.ui.intent.BundleMapKt;

public final class WeatherSettingsIntents {
    public static final WeatherSettingsIntents INSTANCE = new WeatherSettingsIntents();

    private WeatherSettingsIntents() {
    }

    public static final Intent currentWeatherSettingsIntent(Bundle2 bundle) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS");
        if (bundle != null) {
            // putExtras merges these keys into any extras the intent already has.
            intent.putExtras(BundleMapKt.toBundle(bundle.toMap()));
        }
        return intent;
    }

    public static final Intent forecastWeatherSettingsIntent(Bundle2 bundle) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS");
        if (bundle != null) {
            intent.putExtras(BundleMapKt.toBundle(bundle.toMap()));
        }
        return intent;
    }
}
