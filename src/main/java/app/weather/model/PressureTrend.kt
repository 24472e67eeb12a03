/*
 * Extends an interpolated pressure with location and sea-level trends plus a sea-level value. All
 * three are NaN until set or read, and they are kept through reset, JSON and copies.
 */
package app.weather.model

import parameter.Interpolator2
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class PressureTrend: Interpolator2() {
  var trendLocation: Float = Float.NaN
  private var trendSea: Float = Float.NaN
  private var valueSea: Float = Float.NaN

  override
  fun reset() {
    super.reset()
    trendLocation = Float.NaN
    trendSea = Float.NaN
    valueSea = Float.NaN
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putFloat(m, "trendLocation", trendLocation)
    // trendSea travels under the key trend, while trendLocation uses the key trendLocation.
    JsonUtils.putFloat(m, "trend", trendSea)
    JsonUtils.putFloat(m, "valueSea", valueSea)
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    trendLocation = JsonUtils.getFloat(json, "trendLocation")
    trendSea = JsonUtils.getFloat(json, "trend")
    valueSea = JsonUtils.getFloat(json, "valueSea")
  }

  fun getTrendSea(): Float {
    return trendSea
  }

  fun getValueSea(): Float {
    return valueSea
  }

  fun copyFrom(p: PressureTrend) {
    super.copyFrom(p)
    trendLocation = p.trendLocation
    trendSea = p.trendSea
    valueSea = p.valueSea
  }

  override fun toString(): kotlin.String {
    val s = StringBuilder(super.toString())
    // The label trend here shows trendLocation, not trendSea, and is appended straight after the
    // base text.
    s.append("trend=")
    s.append(trendLocation)
    s.append(", trendSea=")
    s.append(trendSea)
    s.append(", valueSea=")
    s.append(valueSea)

    return s.toString()
  }
}
