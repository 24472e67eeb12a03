/*
 * Records whether a thunderstorm is present and its rate. It starts notProvided, and Sky forces
 * overcast clouds whenever have is true after parsing.
 */
package app.weather.model

import parameter.BaseParameter
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Thunderstorm: BaseParameter() {
  // have storm?
  private var have: Boolean = false
  // storm rate
  private var rate: Float = Float.NaN

  init {
    status = "notProvided"
  }

  override
  fun reset() {
    super.reset()
    have = false
    rate = Float.NaN
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putBoolean(m, "have", have, false)
    JsonUtils.putFloat(m, "rate", rate)
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    have = false
    json?.let {
      // An object without the have key counts as a storm; only a null object gives false.
      have = JsonUtils.getBoolean(it, "have", true)
    }
    rate = JsonUtils.getFloat(json, "rate")
  }

  fun getHave(): Boolean {
    return have
  }

  fun copyFrom(p: Thunderstorm) {
    super.copyFrom(p)
    have = p.getHave()
    rate = p.rate
  }

  fun setHave(value: Boolean) {
    // Setting the flag marks the parameter provided, whether the value is true or false.
    status = null
    have = value
  }

  override fun toString(): kotlin.String {
    val s = StringBuilder()
    s.append("have=").append(getHave())
    if (!rate.isNaN()) s.append(", rate=").append(rate)
    return s.toString()
  }
}
