/*
 * Produces a feels-like temperature. A provided reading wins; otherwise the value is derived from
 * the temperature, wind and humidity readings held by reference. updateFeelsLike picks the formula
 * by temperature band, writes both value and the feelsLike field, and must be rerun after the
 * inputs change. If an input that the chosen band needs is missing, status stays notProvided and
 * value stays NaN.
 */
package app.weather.model

import parameter.Interpolator2
import kotlin.math.exp
import kotlin.math.pow

class FeelsLike(temperature: Interpolator2, humidity: Interpolator2, wind: WindInfo): Interpolator2() {
  private val temperature: Interpolator2
  private val humidity: Interpolator2
  private val wind: WindInfo

  var feelsLike: Float = Float.NaN
    private set

  private val feelsLikeReading: Interpolator2

  /*
   Apparent temperature: Steadman's formula for warm air, heat index regression for hot air
   */
  private fun apparentTemperature(): Float {
    val temperature = temperature.value
    val humidity = humidity.value
    val humidityPercent = 100*humidity
    // Below 20 degrees or under 40 percent relative humidity the air temperature is returned
    // unchanged; humidity is held as a fraction.
    if (temperature < 20 || humidityPercent < 40)
      return temperature

    if (temperature < 27) {
      // e is vapour pressure: at 25 degrees and humidity 0.5 it is about 15.8, giving
      // 14.18+6.21+3.94≈24.3.
      val e = (humidity*6.105* exp((17.27 * temperature) / (237.7 + temperature))).toFloat()
      return (0.567*temperature + 0.393*e + 3.94).toFloat()
    }

    // The regression works in Fahrenheit and percent, so the result is converted back to Celsius
    // at the end.
    val t = (1.8*temperature + 32).toFloat().toDouble()
    val r = humidityPercent.toDouble()

    val apparentTemperature = -42.379 +
      2.04901523 * t +
      10.14333127 * r -
      0.22475541 * t * r -
      10.0.pow(-3.0) * 6.83783 * t.pow(2.0) -
      10.0.pow(-2.0) * 5.481717 * r.pow(2.0) +
      10.0.pow(-3.0) * 1.22874 * t.pow(2.0) * r +
      10.0.pow(-4.0) * 8.5282 * t * r.pow(2.0) -
      10.0.pow(-6.0) * 1.99 * t.pow(2.0) * r.pow(2.0)

    return ((apparentTemperature.toFloat() - 32)/1.8).toFloat()
  }

  private fun windChill(): Float {
    val temperature = temperature.value
    val gusts = wind.gusts.value
    // Gusts take precedence when known; speed is taken as metres per second, so 5 gives 18 km/h.
    val windSpeed = kotlin.math.abs(if (gusts.isNaN()) wind.speed.value else gusts)
    val windSpeedKmh = windSpeed / 1000f * 3600f

    if (temperature > 10 || windSpeedKmh <= 4.8f) // formula applies only to wind above 4.8 km/h
      return temperature

    // New Windchill formula
    val windChill = 0.6215*temperature + 13.12 - 11.37 * windSpeedKmh.toDouble().pow(0.16) + 0.3965*temperature * windSpeedKmh.toDouble().pow(0.16)
    return windChill.toFloat()
  }

  override
  fun reset() {
    super.reset()
    feelsLikeReading.reset()
  }

  /** A feels-like value is known (as WeatherText.describeFeelsLike shows it). */
  fun isAvailable(): Boolean = status == null && !value.isNaN()

  fun getFeelsLikeReading(): Interpolator2 {
    return feelsLikeReading
  }

  fun copyFrom(p: FeelsLike) {
    super.copyFrom(p)
    feelsLikeReading.copyFrom(p.feelsLikeReading)
  }

  fun updateFeelsLike() {
    status = "notProvided"
    value = Float.NaN
    if (feelsLikeReading.isProvided()) {
      value = feelsLikeReading.value
      status = feelsLikeReading.status
      source = feelsLikeReading.source
      return
    }

    if (temperature.status != null)
      return

    // feelsLike first holds the raw temperature; on an early return below it keeps that value
    // while value stays NaN.
    feelsLike = temperature.value
    val result = if (feelsLike <= 10f) {
      if (wind.speed.status != null)
        return
      windChill()
    }
    else
    if (feelsLike >= 20f) {
      if (humidity.status != null)
        return
      apparentTemperature()
    }
    else {
      feelsLike // temperature as is
    }
    value = result
    feelsLike = result
    status = null
  }

  companion object {
  }

  init {
    this.temperature = temperature
    this.humidity = humidity
    this.wind = wind

    feelsLikeReading = Interpolator2()
  }
}
