/*
 * Wraps one interpolated swimming temperature as a parameter and nests its JSON under
 * swimmingTemperature; reset, fromJson and copyFrom each delegate to the inner value after the
 * base step.
 */
package app.weather.model

import parameter.BaseParameter
import parameter.Interpolator2
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class SwimmingWater: BaseParameter() {
  var swimmingTemperature: Interpolator2 = Interpolator2()

  override
  fun reset() {
    super.reset()
    swimmingTemperature.reset()
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putJson(m, "swimmingTemperature", swimmingTemperature.toJson())
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    val swimmingTemperatureJson = JsonUtils.getJsonObject(json, "swimmingTemperature")
    swimmingTemperature.fromJson(swimmingTemperatureJson)
  }

  fun copyFrom(p: SwimmingWater) {
    super.copyFrom(p)
    swimmingTemperature.copyFrom(p.swimmingTemperature)
  }

  override
  fun toString(): kotlin.String {
    val s = buildString {
      // Prints the inner value whether or not it is provided, and omits the base status.
      append("swimmingTemperature  ").append(swimmingTemperature).append("\n")
    }
    return s
  }
}
