/*
 * Wraps a single snow level reading, NaN until set or read from JSON, and carries it through
 * reset, toMap, fromJson and copyFrom; Precipitation serialises it only when it is provided with a
 * non-NaN level.
 */
package app.weather.model

import parameter.BaseParameter
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Snow: BaseParameter() {
  var level: Float = Float.NaN

  override
  fun reset() {
    super.reset()
    level = Float.NaN
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putFloat(m, "level", level)
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    level = JsonUtils.getFloat(json, "level")
  }

  fun copyFrom(p: Snow) {
    super.copyFrom(p)
    level = p.level
  }

  override fun toString(): kotlin.String {
    val s = StringBuilder()
    s.append("level= ").append(level)
    return s.toString()
  }
}
