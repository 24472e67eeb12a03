/*
 * Derives a dew point from the temperature and humidity readings each time updateDewPoint runs; if
 * either input carries a status, this stays notProvided and keeps its old value.
 */
package app.weather.model

import parameter.Interpolator2
import kotlin.math.ln

class DewPoint(
  private val temperature: Interpolator2,
  private val humidity: Interpolator2,
): Interpolator2() {

  private fun computeDewPoint(temperature: Float, humidity: Float): Float {
    // Humidity is a fraction: 20 degrees at 0.5 gives x≈1.340-0.693=0.647 and a dew point of about
    // 9.3.
    val x = (17.271f * temperature / (temperature + 237.7f) + ln(humidity.toDouble())).toFloat()
    return 237.7f * x / (17.271f - x)
  }

  fun updateDewPoint() {
    status = "notProvided"
    if (temperature.status != null || humidity.status != null) return

    value = computeDewPoint(temperature.value, humidity.value)
    status = null
    source = temperature.source
  }
}
