package app.navigation

import android.content.Context
import android.content.Intent
import app.data.Bundle2
import app.ui.intent.toBundle
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * Intents of the weather summary's rows: the current weather settings (row 0) and the forecast
 * settings (row 1) of the location that data names.
 */
object MapIntents {
    // Named, not referenced: that screen is not in the build yet (README).
    private const val CURRENT_WEATHER_SETTINGS = "yo.weather.ui.mp.CurrentWeatherSettingsActivity"

    fun open(context: Context, data: Bundle2): Intent =
        Intent().setClassName(context, CURRENT_WEATHER_SETTINGS).putExtras(toBundle(data.toMap()))

    fun openSecondary(context: Context, data: Bundle2): Intent =
        Intent(context, ForecastWeatherSettingsActivity::class.java).putExtras(toBundle(data.toMap()))
}
