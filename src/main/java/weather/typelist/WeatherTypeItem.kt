/*
 * Holds one weather type's id, its highlight flag and its icon resource ids. It resolves the
 * localized label and the day or night icon from the id.
 */
package weather.typelist

import app.thumbnail.DrawableResources
import app.weather3.WeatherCache

class WeatherTypeItem(val id: String) {
    var highlighted = false
    /**
     * Stays -1 until updateIconResId runs. The highlight icon id is only set from outside, and -1
     * there means no highlight icon.
     */
    var iconResId = -1
    var highlightIconResId = -1

    fun getLocalizedText(): String {
        // Throws IllegalStateException when the id has no localized text.
        return checkNotNull(WeatherCache.localize(id))
    }

    fun updateIconResId(bright: Boolean) {
        // bright picks the sun or moon variant. Every other type ignores it, and an unknown id
        // throws.
        iconResId = resolveIconResId(id, bright)
    }

    companion object {
        // Day and night icons only differ for "clear" and "partlyCloudy"
        private fun resolveIconResId(typeId: String, bright: Boolean): Int =
            when (typeId) {
                "thunderstorm" -> DrawableResources.weather_type_thunderstorm
                "snowAndRain" -> DrawableResources.weather_type_snow_and_rain
                "rain" -> DrawableResources.weather_type_rain
                "snow" -> DrawableResources.weather_type_snow
                "clear" -> if (bright) DrawableResources.daypart_clear_sun else DrawableResources.daypart_clear_moon
                "partlyCloudy" -> if (bright) DrawableResources.daypart_partly_cloudy_sun else DrawableResources.daypart_partly_cloudy_moon
                "overcast" -> DrawableResources.weather_type_overcast
                else -> throw IllegalStateException("Unknown type $typeId")
            }
    }
}
