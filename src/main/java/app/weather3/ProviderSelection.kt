/*
 * Holds the provider ids chosen for the "current" and "forecast" weather requests, along with a
 * required first home id, and maps them to and from JSON. Factory.create is the loading path: it
 * returns null for null JSON, reports and rejects JSON without firstHomeId, then fills the map
 * through readProviders. setProviderId accepts only request ids in WeatherRequest.WEATHER_TYPES
 * and flags WeatherManager as changed only when the value really changes. writeProviders emits the
 * same three keys that create reads.
 */
package app.weather3

import kotlinx.serialization.json.JsonObject
import report.ErrorReporter
import util.json.JsonUtils

class ProviderSelection(private val host: WeatherManager, firstHomeId: String?) {
  private val providerIds = HashMap<String, String?>()
  val firstHomeId: String

  init {
    if (firstHomeId == null) error("firstHomeId is null")
    this.firstHomeId = firstHomeId
  }

  private fun saveHost() {
    WeatherManager.markChanged()
  }

  private fun readProviders(json: JsonObject) {
    providerIds["current"] = JsonUtils.getString(json, "currentProviderId")
    providerIds["forecast"] = JsonUtils.getString(json, "forecastProviderId")
  }

  fun getProviderId(requestId: String): String? {
    if (!WeatherRequest.WEATHER_TYPES.contains(requestId)) error("Unexpected requestId=$requestId")

    return providerIds[requestId]
  }

  fun setProviderId(requestId: String, providerId: String?) {
    if (!WeatherRequest.WEATHER_TYPES.contains(requestId)) error("Unexpected requestId=$requestId")

    // Equal values, null to null included, return here, so an unchanged selection never marks the
    // manager changed.
    if (getProviderId(requestId) == providerId) return

    providerIds[requestId] = providerId
    saveHost()
  }

  fun writeProviders(json: MutableMap<String, kotlinx.serialization.json.JsonElement>) {
    if (firstHomeId == null) error("myFirstHomeId is null")

    JsonUtils.putString(json, "firstHomeId", firstHomeId)

    JsonUtils.putString(json, "currentProviderId", providerIds["current"])
    JsonUtils.putString(json, "forecastProviderId", providerIds["forecast"])
  }

  companion object Factory {
    fun create(host: WeatherManager, json: JsonObject?): ProviderSelection? {
      if (json == null) return null

      val firstHomeId = JsonUtils.getString(json, "firstHomeId")
      if (firstHomeId == null) {
        val logger = ErrorReporter
        logger.put("json", JsonUtils.toJsonString(json))
        logger.report(IllegalStateException("firstHomeId missing"))
        return null
      }

      val providers = ProviderSelection(host, firstHomeId)
      providers.readProviders(json)
      return providers
    }
  }
}
