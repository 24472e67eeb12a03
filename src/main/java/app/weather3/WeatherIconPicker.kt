/*
 * Turns a weather snapshot into an icon index in two steps. conditionOf reduces the snapshot to
 * one condition string, and iconIndex maps that string to a WeatherIcons value. The day-light flag
 * chooses between two variants only for clear, fair, partly cloudy and mostly cloudy skies.
 * pickIcon chains the two steps, pickIconAdjusted renumbers its result, and the class keeps no
 * state between calls.
 */
package app.weather3

import rs.core.p
import rs.core.severe

class WeatherIconPicker {

fun prepare() {
}

/**
 * Returns -1 when the card is null or has no weather, because conditionOf then yields null.
 */
fun pickIcon(actualWeatherCard: MomentWeather?, dayLightVisible: Boolean): Int {
  val condition = this.conditionOf(actualWeatherCard)

  return this.iconIndex(condition, dayLightVisible)
}

fun iconIndex(condition: String?, dayLight: Boolean): Int {
  if (condition == null) return -1

  val I = WeatherIcons
  if ("clear" == condition) {
    return if (dayLight) I.getClearNight() else I.getClear()
  } else if ("fair" == condition) {
    return if (dayLight) I.getFairNight() else I.getFair()
  } else if ("partlyCloudy" == condition) {
    return if (dayLight) I.getPartlyCloudyNight() else I.getPartlyCloudy()
  } else if ("mostlyCloudy" == condition) {
    return if (dayLight) I.getMostlyCloudyNight() else I.getMostlyCloudy()
  } else if ("cloudy" == condition) {
    return I.getCloudy()
  } else if ("mist" == condition) {
    return I.getFog()
  } else if ("thickMist" == condition) {
    return I.getThickMist()
  } else if ("thunderstorm" == condition) {
    return I.getThunderstorm()
  } else if ("lightRain" == condition) {
    return I.getLightRain()
  } else if ("rain" == condition) {
    return I.getRain()
  } else if ("heavyRain" == condition) {
    return I.getHeavyRain()
  } else if ("lightSnow" == condition) {
    return I.getLightSnow()
  } else if ("snow" == condition) {
    return I.getSnow()
  } else if ("heavySnow" == condition) {
    return I.getHeavySnow()
  } else if ("snowAndRain" == condition) {
    return I.getWind()
  } else if ("unsupported" == condition) {
    // The explicit unsupported value and any string not listed above end in the same icon.
    return I.getUnsupported()
  } else return I.getUnsupported()
}


/**
 * Shifts each index at or above the wind icon's index down by two and leaves lower ones alone; if
 * that index were 10, then 12 would become 10 and 9 would stay 9.
 */
fun pickIconAdjusted(actualWeatherCard: MomentWeather?, dayLightVisible: Boolean): Int {
  val icon = this.pickIcon(actualWeatherCard, dayLightVisible)
  return if (icon >= WeatherIcons.getWind()) icon - 2 else icon
}

/**
 * Checks run in a fixed order, so an earlier match wins: thunderstorm, then mixed snow and rain,
 * then rain or hail and snow graded by intensity, then mist, then a visibility distance below
 * 1000, and last the cloud cover.
 */
fun conditionOf(actualWeatherCard: MomentWeather?): String? {
  if (actualWeatherCard == null) return null
  if (!actualWeatherCard.hasWeather) return null
  val sky = actualWeatherCard.sky
  val cloudCover = sky.clouds.textValue()
  val precipMode = sky.precipitation.mode
  val mistType = sky.mist.type

  if (sky.thunderstorm.getHave()) {
    return "thunderstorm"
  } else {
    val intensity = sky.precipitation.intensity
    if ("snowAndRain" == precipMode) {
      return "snowAndRain"
    } else if (precipMode != null) {
      when (precipMode) {
        "rain", "hail" -> if ("light" == intensity) {
          return "lightRain"
        } else if (intensity != "regular" && intensity != "unknown") {
          if ("heavy" == intensity) {
            return "heavyRain"
          } else {
            if (intensity == null) p("SkyBitmapPicker, rain intensity missing")
            return "unsupported"
          }
        } else {
          return "rain"
        }
        "snow" -> if ("light" == intensity) {
          return "lightSnow"
        } else if (intensity != "regular" && intensity != "unknown") {
          if ("heavy" == intensity) {
            return "heavySnow"
          } else {
            if (intensity == null) p("SkyBitmapPicker, rain intensity missing")
            return "unsupported"
          }
        } else {
          return "snow"
        }
      }
    }
    // A precipitation mode other than rain, hail, snow or snowAndRain falls through the when above
    // and reaches these checks.
    if (mistType != null) return "mist"
    val visibility = actualWeatherCard.visibility.getDistance()
    if (!visibility.isNaN() && visibility < 1000.0f) return "thickMist"
    // Any remaining precipitation mode except no is logged as severe and never mapped to a cloud
    // condition.
    if (precipMode != null && precipMode != "no") {
      severe("WeatherIconPicker, precipMode missing")
      return "unsupported"
    } else if ("clear" == cloudCover) {
      return "clear"
    } else if ("fair" == cloudCover) {
      return "fair"
    } else if (cloudCover != null) {
      when (cloudCover) {
        "mostlyCloudy" -> return "mostlyCloudy"
        "partlyCloudy" -> return "partlyCloudy"
        "overcast" -> return "cloudy"
      }
    }
    return "unsupported"
  }
}

companion object
}
