/*
 * Builds localized display strings for a MomentWeather, such as description, temperatures,
 * humidity, pressure, visibility, wind and update age, and formats numbers through UnitFormatter's
 * current unit system. Most describers first check the value's status and the weather's hasWeather
 * flag, and some also check isForced; if a check fails they return "?", or an empty string for
 * wind direction, instead of a number. A NaN humidity, pressure or wind speed that passes those
 * checks is sent to ErrorReporter with the weather attached, and "?" is shown. Ages are whole
 * seconds measured against TimeUtils.now(); future times are clamped to zero, and anything up to
 * 60 seconds counts as recent.
 */
package app.weather3

import i18n.Localizer
import parameter.Interpolator2
import report.ErrorReporter
import rs.core.severe
import app.time.MathUtils
import time.TimeUtils
import units.UnitFormatter
import units.UnitLabel
import kotlin.math.abs
import kotlin.math.floor

object WeatherText {
  /**
   * Only the sign is meaningful: light ranks 1, regular 2, heavy 3, and anything else, null
   * included, 0, so "light" against "heavy" gives 1 - 3 = -2.
   */
  @JvmStatic
  fun compareIntensity(first: String?, second: String?): Int {
    return intensityRank(first) - intensityRank(second)
  }

  /**
   * A status or missing data yields the caption with " ?"; otherwise the text is translated unless
   * marked no-translate, and the raw text is kept when the translator returns null.
   */
  @JvmStatic
  fun describeWeather(weather: MomentWeather): String {
    val description = weather.sky.description
    if (description.status != null || !weather.hasWeather) return Localizer.get("Description") + " ?"
    if (description.textValue() == null) severe("param.value is null")

    val text = description.textValue() ?: error("param.value is null")

    if (!description.isNoTranslate()) {
      val translated = WeatherTextTranslator.translate(text)
      if (translated != null) return translated
    }
    return text
  }

  @JvmStatic
  fun describeDewPoint(weather: MomentWeather): String {
    val dewPoint = weather.dewPoint
    val caption = Localizer.get("Dew point")
    // A forced weather counts as missing here, unlike in describeFeelsLike and describeHumidity.
    if (dewPoint.status != null || !weather.hasWeather || weather.isForced) return "$caption ?"

    val value = UnitFormatter.format("temperature", dewPoint.value, false) + "\u00B0"

    return "$caption $value"
  }

  @JvmStatic
  fun describeFeelsLike(weather: MomentWeather): String {
    var text = Localizer.get("Feels like") + " "

    val feelsLike = weather.feelsLike
    if (feelsLike.status != null || !weather.hasWeather || feelsLike.value.isNaN()) {
      text += "?"
    } else {
      val degrees = if (!UnitFormatter.getUnitSystem().hasDegreeSign()) "" else "\u00B0"
      text += UnitFormatter.format("temperature", feelsLike.value, false) + degrees
    }

    return text
  }

  @JvmStatic
  fun describeForecastSource(providerId: String): String {
    // Each of the four known ids gets its own "Forecast from" line and any other id gets an empty
    // string; later checks overwrite the first assignment.
    var s = if (providerId == "yrno") Localizer.format("Forecast from {0}", "MET Norway") else ""
    if (providerId == "nws") s = Localizer.format("Forecast from {0}", "NWS")
    if (providerId == "owm") s = Localizer.format("Forecast from {0}", "OWM")
    if (providerId == "foreca") s = Localizer.format("Forecast from {0}", "Foreca")
    return s
  }

  @JvmStatic
  fun describeHumidity(weather: MomentWeather): String {
    var s = Localizer.get("Humidity") + " "
    val humidity = weather.humidity
    // The value is a fraction scaled by 100 for formatPercent, so 0.62 is formatted from 62 before
    // "%" is appended.
    if (humidity.status != null || !weather.hasWeather) {
      s += "?"
    } else if (humidity.value.isNaN()) {
      val logger = ErrorReporter
      logger.put("weather", weather.toString())
      logger.report(IllegalStateException("Humidity is null"))
      s += "?"
    } else s += (MathUtils.formatPercent(humidity.value * 100)
      + "%")

    return s
  }

  @JvmStatic
  fun describePressure(weather: MomentWeather): String {
    val pressure = weather.pressure

    var mbar = pressure.value
    // A NaN station reading is reported and returns "?" even when sea-level display is selected.
    if (mbar.isNaN()) {
      val logger = ErrorReporter
      logger.put("weather", weather.toString())
      logger.put("wind", pressure.toString())
      logger.report(IllegalStateException("pressure.value is NaN, but no error"))
      return "?"
    }

    // With a "sea" pressure level the sea-level reading replaces the station one, and a NaN there
    // returns "?" without a report.
    if (UnitFormatter.getUnitSystem().getPressureLevel() == "sea") {
      mbar = pressure.getValueSea()
      if (mbar.isNaN()) return "?"
    }

    return UnitFormatter.format("pressure", mbar, true)
  }

  @JvmStatic
  fun formatTemperature(c: Float, useLabel: Boolean, forceDegree: Boolean): String {
    val degrees =
      if (forceDegree || UnitFormatter.getUnitSystem().hasDegreeSign()) "\u00B0" else ""

    var label = degrees
    if (useLabel) {
      val unit = UnitFormatter.getUnitSystem().getUnit("temperature") ?: error("Required value was null.")
      label = UnitLabel.display(unit)
    }

    val number = UnitFormatter.format("temperature", c, false)
    return number + label
  }

  @JvmStatic
  fun formatTemperatureFor(weather: MomentWeather, temperature: Interpolator2, useLabel: Boolean, forceDegree: Boolean): String {
    if (!weather.hasWeather || weather.isForced || temperature.status != null) return "?"
    return formatTemperature(temperature.value, useLabel, forceDegree)
  }

  @JvmStatic
  fun formatWeatherTemperature(weather: MomentWeather, useLabel: Boolean, forceDegree: Boolean = false): String {
    return formatTemperatureFor(weather, weather.temperature, useLabel, forceDegree)
  }

  @JvmStatic
  fun describeTimestamp(weather: MomentWeather, useLabel: Boolean): String {
    val type = describeObservationType(weather, useLabel)

    val updateMillis = weather.updateTime.millis
    val age = formatAge(updateMillis)
    if (isRecent(updateMillis)) return "$type: $age"

    val sep = " "
    return type + sep + age
  }

  @JvmStatic
  fun describeObservationType(weather: MomentWeather, nowcastingAllowed: Boolean): String {
    val source = weather.source
    var label = ""
    if (source == "current") {
      label = Localizer.get("Observed")
      if (weather.stationId == null) {
        label = Localizer.get("Updated")
      }
      if (weather.hasOriginal()) {
        label = Localizer.get("Updated")
      }
    } else if (source == "nowcasting" && nowcastingAllowed) {
      label = Localizer.get("Updated")
    } else if (source == "forecast") label = Localizer.get("Forecast issued")
    else label = Localizer.get("Updated")
    return label
  }

  @JvmStatic
  fun formatAge(ms: Long): String {
    // An unset time gives "?"; ages up to 60 seconds read "Just now", and longer ones go through
    // MathUtils.formatDuration.
    val seconds = secondsSince(ms)
    if (TimeUtils.isUnset(ms) || seconds == -1L) return "?"

    var age = MathUtils.formatDuration(seconds)
    if (isRecent(ms)) age = Localizer.get("Just now")
    return age
  }

  @JvmStatic
  fun describeVisibility(weather: MomentWeather): String {
    val visibility = weather.visibility
    var s = Localizer.get("Visibility")
    if (visibility.status != null || !weather.hasWeather) {
      s += " ?"
      return s
    }

    var word: String
    if (visibility.getUnlimited()) {
      word = Localizer.get("Unlimited")
    } else {
      val distance = visibility.getDistance()
      // Distances under 2000 switch to the smaller unit, mile to foot and km to m, so 1500 in a km
      // system is formatted in m; other units stay as they are.
      var unit = UnitFormatter.getUnitSystem().getUnit("distance")
      if (distance < 2000) {
        if (unit == "mile") unit = "foot" else if (unit == "km") unit = "m"
      }

      word = UnitFormatter.format("distance", distance, true, unit)
    }

    return "$s $word"
  }

  @JvmStatic
  fun formatWindDirection(degrees: Float, abbreviate: Boolean, detailed: Boolean): String {
    // NaN gives an empty string. Abbreviation keeps the first letter of each localized name, with
    // fixed replacements for some names in Polish, Ukrainian and Hungarian.
    if (degrees.isNaN()) return ""
    val lang = Localizer.getLanguage() ?: error("Required value was null.")
    val baseLang = Localizer.getLanguage(lang)

    var north = Localizer.get("North")
    if (abbreviate) {
      north = north.substring(0, 1)
      if (baseLang == "pl") north = "N" else if (baseLang == "uk") north = "\u041F\u043D"
    }

    var south = Localizer.get("South")
    if (abbreviate) {
      south = south.substring(0, 1)
      if (baseLang == "pl") south = "S" else if (baseLang == "uk") south = "\u041F\u0434"
    }

    var west = Localizer.get("West")
    if (abbreviate) {
      west = west.substring(0, 1)
      if (baseLang == "pl") west = "W" else if (baseLang == "hu") west = "NY"
    }

    var east = Localizer.get("East")
    if (abbreviate) {
      if (baseLang == "pl") east = "E"
      east = east.substring(0, 1)
    }

    // North is returned early for anything under 11.25 or over 348.75 degrees, negatives included.
    if (degrees < 11.25f || degrees > (360 - 11.25f)) return north

    // With detailed set, each sector spans 22.5 degrees, so 30 gives north, north, east; without
    // it those cases fall through, and 30 gives north-east. Names are joined by "-", or run
    // together when abbreviated.
    val sep = if (abbreviate) "" else "-"
    val deg = degrees
    return when {
      detailed && deg < 33.75f -> "$north$sep$north$sep$east"
      deg < 56.25f -> "$north$sep$east"
      detailed && deg < 78.75f -> "$east$sep$north$sep$east"
      deg < 101.25f -> east
      detailed && deg < 123.75f -> "$east$sep$south$sep$east"
      deg < 146.25f -> "$south$sep$east"
      detailed && deg < 168.75f -> "$south$sep$south$sep$east"
      deg < 191.25f -> south
      detailed && deg < 213.75f -> "$south$sep$south$sep$west"
      deg < 236.25f -> "$south$sep$west"
      detailed && deg < 258.75f -> "$west$sep$south$sep$west"
      deg < 281.25f -> west
      detailed && deg < 303.75f -> "$west$sep$north$sep$west"
      deg < 326.25f -> "$north$sep$west"
      detailed && deg < 348.75f -> "$north$sep$north$sep$west"
      deg < 371.25f -> north
      else -> {
        severe("WindArrow, text not found for direction")
        ""
      }
    }
  }

  @JvmStatic
  fun describeWindDirectionVariable(weather: MomentWeather): String {
    val windInfo = weather.wind
    // Missing, forced or failed wind gives an empty string; a variable direction gives the
    // localized "Variable" instead of a compass point.
    if (!weather.hasWeather || weather.isForced || windInfo.status != null) return ""

    val windDirection = windInfo.direction
    if (windDirection.isVariable) return Localizer.get("Variable")

    return formatWindDirection(windDirection.value, true, false)
  }

  @JvmStatic
  fun describeWindDirection(weather: MomentWeather): String {
    val windInfo = weather.wind
    if (!weather.hasWeather || weather.isForced || windInfo.status != null) return ""

    val windDirection = windInfo.direction
    if (windDirection.isVariable) return ""

    return formatWindDirection(windDirection.value, true, false)
  }

  @JvmStatic
  fun describeWindSpeed(weather: MomentWeather): String {
    val windInfo = weather.wind
    val value = windInfo.speed.value
    if (!weather.hasWeather || weather.isForced || windInfo.status != null || windInfo.speed.status != null) return "?"

    if (windInfo.speed.value.isNaN()) {
      val logger = ErrorReporter
      logger.put("weather", weather.toString())
      logger.put("wind", windInfo.toString())
      logger.report(IllegalStateException("wind.speed.value is NaN, but no error"))
      return "?"
    }

    if (windInfo.speed.isCalm) return Localizer.get("Calm")

    // Speed and gusts are shown as absolute values; gusts form a range only when they differ by
    // more than 0.01 and format differently, e.g. speed 5 and gusts 9 give "5-9" and then the unit
    // label.
    var report = UnitFormatter.format("wind_speed", abs(value), false)
    val gusts = windInfo.gusts.value
    if (!gusts.isNaN() && (abs(abs(value) - abs(gusts)) > 0.01)) {
      val maxReport = UnitFormatter.format("wind_speed", abs(gusts), false)
      if (maxReport != report) report = "$report-$maxReport"
    }

    val windSpeedUnit = UnitFormatter.getUnitSystem().getUnit("wind_speed") ?: error("Required value was null.")
    report += " " + UnitLabel.display(windSpeedUnit)

    return report
  }

  @JvmStatic
  private fun intensityRank(intensity: String?): Int = when (intensity) {
    "light" -> 1
    "regular" -> 2
    "heavy" -> 3
    else -> 0
  }

  @JvmStatic
  fun secondsSince(ms: Long): Long {
    // The millisecond difference is divided as a Float and floored, so 2500 ms ago gives 2; future
    // times clamp to 0.
    var seconds = floor((TimeUtils.now() - ms) / 1000.0f).toLong()
    if (seconds < 0) seconds = 0
    return seconds
  }

  @JvmStatic
  fun secondsSinceObservation(weather: MomentWeather): Long {
    val ms = weather.updateTime.millis
    // A zero update time means no observation and yields -1 instead of an age.
    if (ms == 0L) return -1
    return secondsSince(ms)
  }

  @JvmStatic
  fun isRecent(ms: Long): Boolean {
    return secondsSince(ms) <= 60
  }

  @JvmStatic
  fun precipitationIntensity(rate: Float?): String? {
    var rate: Float = rate ?: error("Required value was null.")
    if (rate.isNaN()) return null

    if (rate < 0) {
      severe("rate < 0")
      rate = 0f
    }

    if (rate == 0f) return null

    if (rate <= 1.0) return "light"
    if (rate <= 4.0) return "regular"
    return "heavy"
  }

  @JvmStatic
  fun pressureForDisplay(weather: MomentWeather): Float {
    val pressure = weather.pressure
    var mbar = pressure.trendLocation
    if (UnitFormatter.getUnitSystem().getPressureLevel() == "sea") mbar = pressure.getTrendSea()
    return mbar
  }
}
