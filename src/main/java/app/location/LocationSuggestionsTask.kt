/*
 * Fetches location search suggestions for a query and parses them into Suggestion objects. The
 * request URL is built from the location server URL, the query, the normalized current language,
 * the number 20 and full_search; when the task succeeds, doFinish turns the JSON array into the
 * array that getSuggestions returns.
 */
package app.location

import report.ErrorReporter
import app.util.AdsState
import rs.core.json.JsonRequestTask
import util.json.JsonUtils
import rs.core.task.TaskResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.p
import app.server.ServerUrlConfig
import app.server.SuggestionUrl as SearchUrlBuilder
import i18n.Localizer

class LocationSuggestionsTask(private val query: String) : JsonRequestTask(SearchUrlBuilder.buildSuggestionUrl(ServerUrlConfig.locationServerUrl, query, Localizer.normalizeLanguage(Localizer.currentLocale()), 20, "full_search")) {
    /**
     * Stays null until a successful response holding a JSON array has been parsed.
     */
    private var suggestions: Array<LocationSuggestionsTask.Suggestion>? = null

    fun getSuggestions(): Array<Suggestion>? {
        return this.suggestions
    }

    override fun doFinish(status: TaskResult) {
        if (!isSuccess()) return
        var array = json
        // A non-array body is reported with the response and url, and suggestions stays null.
        if (array !is kotlinx.serialization.json.JsonArray) {
            ErrorReporter.setExtra("debugData", responseBody)
            ErrorReporter.setExtra("url", this.url)
            ErrorReporter.reportException(IllegalStateException("Not JsonArray"))
            return
        }
        p("onSuggestionsLoadFinish: size=" + array.size)
        val list = mutableListOf<Suggestion>()
        val n = array.size
        for (index in 0 until n) {
            try {
                val obj = array[index] as kotlinx.serialization.json.JsonObject
                // Entries without geoname_id are skipped; a missing value or name becomes ?.
                val geoNameId = JsonUtils.getString(obj, "geoname_id") ?: continue
                val value = JsonUtils.getString(obj, "value") ?: "?"
                val featureCode = JsonUtils.getString(obj, "feature_code")
                var name = JsonUtils.getString(obj, "name") ?: "?"
                val result = Suggestion(geoNameId, value, name)
                result.featureCode = featureCode
                list.add(result)
            } catch (e: Exception) {
                if (AdsState.debugEnabled) {
                    throw IllegalStateException("searchUrl=" + url, e)
                }
                break
            }
        }
        suggestions = list.toTypedArray()
    }

    class Suggestion(
        val id: String,
        val value: String,
        val name: String
    ) {
        var featureCode: String? = null
    }
}
