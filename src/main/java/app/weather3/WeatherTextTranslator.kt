/*
 * Translates comma-separated weather summaries such as "Light Rain Showers, Fog In Vicinity" into
 * localized text. Each part is split into a core condition plus an optional leading intensity
 * word, leading descriptor, trailing vicinity phrase and trailing precipitation word. Each piece
 * is localized, and the pieces are joined back in that order. Results are cached by raw input, and
 * the cache is emptied whenever Localizer reports a change.
 */
package app.weather3

import i18n.Localizer

object WeatherTextTranslator {
	/**
	 * Keyed by raw summary text. It holds results for the current locale only, because a Localizer
	 * change clears it.
	 */
	private val cache = HashMap<String, String?>()
	private var vicinityPhrase = "In Vicinity"
	private var vicinityReplacement = "In Vicinity"
	private var cacheClearer: ((Any?) -> Unit)? = null

	/**
	 * Built on first access. HashMap iteration order decides which key is tried first, and only
	 * the first matching key is stripped.
	 */
	private val intensityWords = lazy {
		val map = HashMap<String, String>()
		map["Light"] = "Light"
		map["Heavy"] = "Heavy"
		map
	}
	private val descriptorWords = lazy {
		val map = HashMap<String, String>()
		map["Shallow"] = "Shallow"
		map["Partial"] = "Partial"
		map["Patches"] = "Patches"
		map["Freezing"] = "Freezing"
		map["Blowing"] = "Blowing"
		map["Low Drifting"] = "Low Drifting"
		map
	}
	/**
	 * Only a trailing match that is not the whole remaining text is split off, so a lone "Showers"
	 * falls through to conditionWords.
	 */
	private val precipitationWords = lazy {
		val map = HashMap<String, String>()
		map["Showers"] = "Shower"
		map["Drizzle"] = "Drizzle"
		map
	}
	/**
	 * Exact-match lookup; a condition missing here is kept as written and not localized.
	 */
	private val conditionWords = lazy {
		val map = HashMap<String, String>()
		map["Clear"] = "Clear"
		map["Fair"] = "Fair"
		map["Cloudy"] = "Cloudy"
		map["Overcast"] = "Cloudy"
		map["Rain"] = "Rain"
		map["Sleet"] = "Sleet"
		map["Snow"] = "Snow"
		map["Showers"] = "Shower"
		map["Hail"] = "Hail"
		map["Thunderstorm"] = "Thunderstorm"
		map["Fog"] = "Fog"
		map["Mist"] = "Mist"
		map["Smoke"] = "Smoke"
		map["Sand"] = "Sand"
		map["Haze"] = "Haze"
		map["Spray"] = "Spray"
		map["Drizzle"] = "Drizzle"
		map["Snow And Thunder"] = "Snow And Thunder"
		map["Thunderstorm Rain"] = "Rain And Thunder"
		map["Thunderstorms and Rain"] = "Rain And Thunder"
		map["Sleet Showers"] = "Sleet Showers"
		map["Snow Showers"] = "Snow Showers"
		map["Partly Cloudy"] = "Partly Cloudy"
		map["Mostly Cloudy"] = "Mostly Cloudy"
		map["Showers With Thunder"] = "Shower With Thunder"
		map["Rain And Thunder"] = "Rain And Thunder"
		map["Snow Grains"] = "Snow Grains"
		map["Ice Crystals"] = "Ice Crystals"
		map["Ice Pellets"] = "Ice Pellets"
		map["Small Hail"] = "Small Hail"
		map["Unknown Precipitation"] = "Unknown Precipitation"
		map["Volkanic Ash"] = "Volkanic Ash"
		map["Widespread Dust Haze"] = "Widespread Dust Haze"
		map["Well Developed Dust / Sand Whirls"] = "Sand Whirls"
		map["Scattered Clouds"] = "Scattered Clouds"
		map
	}

	private fun getConditionWords(): Map<String, String> {
		return conditionWords.value
	}

	private fun getPrecipitationWords(): Map<String, String> {
		return precipitationWords.value
	}

	private fun getIntensityWords(): MutableMap<String, String> {
		return intensityWords.value
	}

	private fun getDescriptorWords(): MutableMap<String, String> {
		return descriptorWords.value
	}

	fun translate(text: String): String? {
		// Registers the cache-clearing listener once, on the first call.
		if (cacheClearer == null) {
			cacheClearer = { clearCache() }
			Localizer.onChange.addListener(cacheClearer!!)
		}
		return cache.getOrPut(text) { translateSummary(text) }
	}

	private fun clearCache() {
		cache.clear()
	}

	/**
	 * Parts are joined with ", ", but a part that comes out empty before anything else adds no
	 * separator. For example, ",Rain" gives just "Rain".
	 */
	private fun translateSummary(s: String?): String? {
		if (s == null) return s
		val strings = s.split(",").toTypedArray()
		var result = ""
		for (element in strings) {
			val translated = translateCondition(element)

			if ("" != result) {
				result += ", "
			}
			result += translated
		}
		return result
	}

	/**
	 * Example: "Rain Showers In Vicinity" loses the vicinity phrase, leaving "Rain Showers".
	 * "Showers" ends it at index 5 = 12 - 7, so it becomes "Shower", and "Rain" is looked up,
	 * giving "Rain Shower In Vicinity".
	 */
	private fun translateCondition(input: String): String {
		// Trims spaces and control characters at both ends.
		var result = input.trim { it <= ' ' }

		// leading intensity word
		var intensity: String? = null
		val iterator = getIntensityWords().keys.iterator()
		while (iterator.hasNext()) {
			val key = iterator.next()
			if (result.indexOf(key) == 0) {
				intensity = Localizer.localize(getIntensityWords()[key] as String)
				result = result.substring(key.length).trim { it <= ' ' }
				break
			}
		}

		// leading descriptor word
		var descriptor: String? = null
		val iterator1 = getDescriptorWords().keys.iterator()
		while (iterator1.hasNext()) {
			val key = iterator1.next()
			if (result.indexOf(key) == 0) {
				descriptor = Localizer.localize(getDescriptorWords()[key] as String)
				result = result.substring(key.length).trim { it <= ' ' }
				break
			}
		}

		// trailing vicinity phrase
		var vicinity: String? = null
		val vicinityIndex = result.lastIndexOf(vicinityPhrase)
		// Matches only when the phrase ends the text. The -1 check stops a text one character
		// shorter than the phrase from matching, since its length difference is also -1.
		if (vicinityIndex.toFloat() == (result.length - vicinityPhrase.length).toFloat() && vicinityIndex != -1) {
			vicinity = Localizer.localize(vicinityReplacement)
			result = result.substring(0, vicinityIndex).trim { it <= ' ' }
		}

		// trailing precipitation word, unless it is part of the whole condition
		var precipitationWord: String? = null
		// Kept whole so it maps as one condition instead of "Snow" or "Sleet" plus a shower word.
		if ("Snow Showers" != result && "Sleet Showers" != result) {
			val iterator3 = getPrecipitationWords().keys.iterator()
			while (iterator3.hasNext()) {
				val key = iterator3.next()
				val index = result.lastIndexOf(key)
				// index != 0 keeps a word that is the whole text, such as "Drizzle", from being
				// split off and leaving an empty condition.
				if (index.toFloat() == (result.length - key.length).toFloat() && index != -1 && index != 0) {
					precipitationWord = Localizer.localize(getPrecipitationWords()[key] as String)
					result = result.substring(0, index).trim { it <= ' ' }
					break
				}
			}
		}
		// Looked up after all stripping, so "Light Freezing Drizzle" looks up just "Drizzle".
		var conditionKey = getConditionWords()[result]
		if (conditionKey != null) {
			result = Localizer.localize(conditionKey)
		}
		// Reassembles the parts as intensity, descriptor, condition, precipitation word and
		// vicinity, separated by single spaces.
		var retVal = ""
		if (intensity != null) {
			retVal = "$intensity "
		}

		if (descriptor != null) {
			retVal += "$descriptor "
		}

		retVal += result
		if (precipitationWord != null) {
			retVal += " $precipitationWord"
		}

		if (vicinity != null) {
			retVal += " $vicinity"
		}

		return retVal
	}
}
