/*
 * Holds a mist type label and starts notProvided; a null JSON object clears the type.
 */
package app.weather.model

import parameter.BaseParameter
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Mist: BaseParameter() {
  var type: String? = null

  init {
    status = "notProvided"
  }

  override
  fun reset() {
    super.reset()
    type = null
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putString(m, "type", type)
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    type = if (json != null) JsonUtils.getString(json, "type") else null
  }

  fun copyFrom(p: Mist) {
    super.copyFrom(p)
    type = p.type
  }

  /**
   * Only the type is printed; the base status is left out of this text.
   */
  override fun toString(): kotlin.String {
    val s = StringBuilder()
    s.append("type=")
    s.append(type)
    return s.toString()
  }
}
