/*
 * Describes precipitation as a mode string, an intensity label and numeric rate, probability,
 * daily total and snow level, all serialised through toMap and fromJson. Mode drives the is*
 * predicates. computeDensity turns mode and intensity into a 0..1 density, preferring a density
 * set through setDensity. Density is kept only in memory: toMap and fromJson skip it, while
 * copyFrom and reset pass it through setDensity.
 */
package app.weather.model

import parameter.BaseParameter
import app.weather3.RadarRequestApi
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import report.ErrorReporter

class Precipitation: BaseParameter() {
  var mode: String? = null
  var probability: Float = Float.NaN
  var intensity: String? = null
  /**
   * Starts at 0, but reset sets it to NaN; copyFrom writes 0 whenever the source rate is NaN.
   */
  var rate: Float = 0f
  private var dailyTotal: Float = 0f
  var snow: Snow = Snow()
  private var density: Float = Float.NaN

  init {
    status = "notProvided"
  }

  override
  fun reset() {
    super.reset()
    mode = null
    probability = Float.NaN
    intensity = null
    rate = Float.NaN
    dailyTotal = Float.NaN
    setDensity(Float.NaN)
    snow.reset()
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putString(m, "mode", mode)
    JsonUtils.putFloat(m, "probability", probability)
    JsonUtils.putString(m, "intensity", intensity)
    JsonUtils.putFloat(m, "rate", rate)
    JsonUtils.putFloat(m, "daily_total", dailyTotal)
    // Snow is written only when it is provided and has a level.
    if (snow.isProvided() && !snow.level.isNaN())
      JsonUtils.putJson(m, "snow", snow.toJson())
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    mode = if (json != null) JsonUtils.getString(json, "mode") else null
    probability = JsonUtils.getFloat(json, "probability")
    // With no object the intensity falls back to regular; otherwise it comes from the key.
    intensity = if (json != null) JsonUtils.getString(json, "intensity") else "regular"
    rate = JsonUtils.getFloat(json, "rate")
    dailyTotal = JsonUtils.getFloat(json, "daily_total")
    snow.fromJson(JsonUtils.getJsonObject(json, "snow"))
  }

  fun getDensity(): Float {
    return density
  }

  fun isPrecipitating(): Boolean {
    return mode != null && mode != "no"
  }

  fun isHail(): Boolean {
    return mode == "hail"
  }

  fun isLight(): Boolean {
    return intensity == "light"
  }

  fun isAnyPrecipitation(): Boolean {
    // True only for the four known modes, so an unknown mode other than no counts as precipitating
    // yet not as any precipitation.
    return isRain() || isSnow() || isSnowAndRain() || isHail()
  }

  fun isRain(): Boolean {
    return mode == "rain"
  }

  fun isLiquid(): Boolean {
    return isRain() || isSnowAndRain() || isHail()
  }

  fun isSnow(): Boolean {
    return mode == "snow"
  }

  fun isSnowAndRain(): Boolean {
    return mode == "snowAndRain"
  }

  fun isNonSnowPrecipitation(): Boolean {
    return isAnyPrecipitation() && !isSnow()
  }

  // density in [0..1], reported or estimated from intensity
  fun computeDensity(): Float {
    // Order: mode no gives 0, then a set density wins, then a null intensity gives 0.5. Rain and
    // mixed modes look up rainStyles, and snow and hail look up snowDensities. Missing entries and
    // other modes are reported and give 0.5.
    if (mode == "no")
      return 0f

    if (!density.isNaN()) // factual density is avaliable, no need to calculate
      return density

    intensity?.let { intensity ->
      if (isRain() || isSnowAndRain()) {
        val s = RadarRequestApi.rainStyles[intensity] ?: run {
          ErrorReporter.report(IllegalStateException("Rain style not found, intensity=$intensity"))
          return 0.5f
        }
        return s.value
      }

      if (isSnow() || isHail()) {
        return RadarRequestApi.snowDensities[intensity] ?: run {
          ErrorReporter.report(IllegalStateException("Snow density not found, intensity=$intensity"))
          return 0.5f
        }
      }
      ErrorReporter.report(IllegalStateException("Unexpected precipitation, mode=$mode"))
    }
    return 0.5f
  }

  fun setDensity(value: Float) {
    // NaN passes this check because both comparisons are false, which is how reset and copyFrom
    // clear the density.
    if (value < 0f || value > 1f) {
      ErrorReporter.log
        .reportValue("value", value)
      // error throws IllegalStateException after the value is logged.
      kotlin.error("density must be within [0..1] range")
    }
    density = value
  }

  fun copyFrom(p: Precipitation) {
    super.copyFrom(p)
    mode = p.mode
    probability = if (!p.probability.isNaN()) p.probability else Float.NaN
    // A null source intensity becomes regular rather than null.
    intensity = "regular"
    p.intensity?.let { intensity = it }
    rate = 0f
    if (!p.rate.isNaN()) rate = p.rate
    setDensity(p.density)
    // A NaN source daily total leaves this object's previous total in place.
    if (!p.dailyTotal.isNaN()) dailyTotal = p.dailyTotal
    snow.copyFrom(p.snow)
  }

  override fun toString(): kotlin.String {
    val s = StringBuilder()
    s.append("mode  ")
    s.append(mode)
    s.append("\n")
    if (!probability.isNaN()) {
      s.append("probability  ")
      s.append(probability)
      s.append("\n")
    }

    intensity?.let {
      s.append("intensity  ")
      s.append(intensity)
      s.append("\n")
    }

    if (!rate.isNaN()) {
      s.append("rate  ")
      s.append(rate)
      s.append("\n")
    }

    if (!dailyTotal.isNaN()) {
      s.append("dailyTotal  ")
      s.append(dailyTotal)
      s.append("\n")
    }

    if (!density.isNaN()) {
      s.append("density  ")
      s.append(density)
      s.append("\n")
    }

    if (snow.isProvided()) {
      s.append("snow  ")
      s.append(snow.toString())
    }

    return s.toString()
  }
}
