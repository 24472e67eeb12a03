/*
 * Parses a visibility text into either an unlimited flag or a numeric distance, and marks status
 * notProvided when neither is known.
 */
package app.weather.model

import parameter.TextParameter
import kotlinx.serialization.json.JsonObject

open class Visibility: TextParameter() {
  private var distance = Float.NaN

  private var unlimited = false

  override fun reset() {
    super.reset()
    // Order matters: clearing unlimited sets status to null, then setDistance(NaN) turns it back
    // to notProvided.
    setUnlimited(false)
    setDistance(Float.NaN)
  }

  override fun isProvided(): Boolean {
    return status != "notProvided"
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)

    setDistance(Float.NaN)
    setUnlimited(false)

    val textValue = textValue()
    if (textValue == null) {
      status = "notProvided"
      return
    }

    // The text unlimited sets the flag, numeric text such as 3000 sets the distance, and anything
    // else leaves notProvided.
    if ("unlimited" == textValue) {
      setUnlimited(true)
      return
    }

    try {
      setDistance(textValue.toFloat())
    }
    catch (e: NumberFormatException) {
      status = "notProvided"
    }

    if (distance.isNaN()) status = "notProvided"
  }

  fun getDistance(): Float {
    return distance
  }

  fun getUnlimited(): Boolean {
    return unlimited
  }

  // unlimited visibility counts as 50000
  fun getEffectiveDistance(): Float {
    return if (unlimited) 50000f else distance
  }

  fun copyFrom(visibility: Visibility) {
    super.copyFrom(visibility)
    setUnlimited(visibility.unlimited)
    setDistance(visibility.distance)
  }


  fun setDistance(d: Float) {
    // NaN never equals NaN, so passing NaN always proceeds and recomputes status.
    if (distance == d) return

    distance = d

    // A real distance clears unlimited, since the two states exclude each other.
    if (!distance.isNaN()) setUnlimited(false)
    status =  if (distance.isNaN() && !unlimited) "notProvided" else null
  }

  fun setUnlimited(e: Boolean) {
    if (unlimited == e) return
    unlimited = e
    if (unlimited) {
      super.setText("unlimited")
      setDistance(Float.NaN)
    }
    status = null
  }
}
