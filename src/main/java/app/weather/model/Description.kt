/*
 * Extends a text parameter with a no-translate flag that is kept through reset, JSON round trips
 * and copies, and is false wherever it is cleared or missing.
 */
package app.weather.model

import parameter.TextParameter
import app.util.CacheBuster
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Description: TextParameter() {
  private var noTranslate = false

  override
  fun reset() {
    super.reset()
    noTranslate = false
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putBoolean(m, "no_translate", noTranslate, false)
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    // A null object or an absent key both leave the flag false.
    noTranslate = json != null && JsonUtils.getBoolean(json, "no_translate", false)
  }

  fun isNoTranslate(): Boolean {
    return noTranslate
  }

  fun copyFrom(d: Description) {
    super.copyFrom(d)
    noTranslate = d.noTranslate
  }

  override
  fun toString(): kotlin.String {
    return StringBuilder(super.toString()).append(' ').append(noTranslate).toString()
  }
}
