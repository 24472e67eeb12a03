/*
 * Holds one forecast span in milliseconds, with its weather and a link to the next span; the text
 * output hashes the weather instead of printing it.
 */
package app.weather3

import time.TimeUtils
import app.util.CacheBuster

class WeatherPeriod {
  var weather: MomentWeather = MomentWeather()
    private set
  var startMs: Long = 0
  var endMs: Long = 0
  var next: WeatherPeriod? = null
  var name: String? = null
  var createdMs: Long = 0

  constructor()
  /**
   * Copies start, end and next and shares the same weather object; name and createdMs keep their
   * defaults.
   */
  constructor(source: WeatherPeriod) {
    this.startMs = source.startMs
    this.endMs = source.endMs
    this.next = source.next
    this.weather = source.weather
  }

  fun describe(): String {
    return (
        "start=" + TimeUtils.formatTime(startMs)
            + "\nend=" + TimeUtils.formatTime(endMs)
            + "\nweather...\n" + app.cache.NameHasher.hash(weather.toString()))
  }

  override fun toString(): String {
    var result = describe()
    if (next != null) result += ("\nnext...\n" + app.cache.NameHasher.hash(next!!.describe()))
    return result
  }
}
