/*
 * Orders severities and intensities by their position in fixed lists, maps a severity to an alert
 * icon, and picks the most relevant of several weather periods. selectMostRelevant keeps a running
 * best. A thunderstorm ranks 3; a rain, hail or snowAndRain mode ranks 2; any other mode, null
 * included, ranks 1. A higher rank always replaces the best. An equal rank replaces it only when
 * the best has precipitation and the candidate's intensity is greater by
 * WeatherText.compareIntensity, so other ties keep the earlier period.
 */
package app.weather3

// Weather business rules
object WeatherRules {
  private val intensities = arrayOf("unknown", "light", "regular", "heavy")
  val severities = arrayOf("unknown", "minor", "moderate", "severe", "extreme")
  val alertTypes: Array<String> = arrayOf(
    "flood",
    "fire",
    "frost",
    "wind",
    "rain",
    "snow",
    "mist",
    "storm",
    "thunderstorm",
    "high_surf",
    "small_craft_advisory",
    "heat"
  )

  @JvmStatic
  fun precipitationRank(mode: String?): Int {
    var mode = mode
    if (mode == null) mode = ""

    when (mode) {
      "rain", "hail", "snowAndRain" -> return 2
      else -> return 1
    }
  }

  private fun precipitationRankOf(interval: MomentWeather): Int {
    if (interval.sky.thunderstorm.getHave()) return 3
    return precipitationRank(interval.sky.precipitation.mode)
  }

  /**
   * A string missing from the list gets index -1 and sorts below "unknown"; e.g. "heavy" against
   * "light" compares 3 with 1 and gives a positive result.
   */
  fun compareIntensities(intensity1: String, intensity2: String): Int {
    val i1 = intensities.indexOf(intensity1)
    val i2 = intensities.indexOf(intensity2)
    return i1.compareTo(i2)
  }

  fun compareSeverities(severity1: String, severity2: String): Int {
    val i1 = severities.indexOf(severity1)
    val i2 = severities.indexOf(severity2)
    return i1.compareTo(i2)
  }

  fun alertIcon(severity: String?): String {
    return if (severity != null && isSevere(severity)) "alert_outline" else "info_outline"
  }

  fun isSevere(severity: String): Boolean {
    return severity == "extreme" || severity == "severe"
  }

  @JvmStatic
  fun selectMostRelevant(intervals: List<WeatherPeriod>): WeatherPeriod {
    if (intervals.isEmpty()) error("List empty")
    if (intervals.size == 1) return intervals[0]

    var max = intervals.first()
    for (interval in intervals) {
      if (max === interval) continue
      val maxRank = precipitationRankOf(max.weather)
      val intervalRank = precipitationRankOf(interval.weather)
      val maxPr = max.weather.sky.precipitation
      if (intervalRank == maxRank && maxPr.isAnyPrecipitation() && (WeatherText.compareIntensity(
          maxPr.intensity,
          interval.weather.sky.precipitation.intensity
        )) < 0
      ) max = interval

      if (intervalRank > maxRank) max = interval
    }
    return max
  }
}
