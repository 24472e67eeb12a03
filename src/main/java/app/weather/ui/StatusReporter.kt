/*
 * Formats status labels: the error "notProvided" appends "?" to the name, and isMissing holds only
 * for that error while available is false.
 */
package app.weather.ui

import rs.core.event.EventDispatcher

class StatusReporter {

  private var events = EventDispatcher<Any?>()
  @JvmField
  var isEnabled = true
  private var available = true

  fun reset() {}

  fun formatLabel(name: String, error: String): String {
    return if (error == "notProvided") {
      "$name:  ?"
    } else {
      name
    }
  }

  fun isMissing(error: String): Boolean {
    return error == "notProvided" && !available
  }

  companion object
}
