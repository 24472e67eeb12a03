/*
 * Builds the autocomplete URL for location suggestion search from a server base, the encoded
 * query, and an optional language, build, item and client id. Parameters are appended in a fixed
 * order. An optional parameter is left out when its value is null or empty, and min_term_length is
 * left out unless it is enabled.
 */
package app.server

import config.FeatureFlags
import app.http.transfer.IdEncoder
import app.util.CacheBuster
import yo.core.options.AppPreferences

object SuggestionUrl {
    /**
     * The version code is read once, when the object is first used, and reused for every URL after
     * that.
     */
    private val appBuild: String = FeatureFlags.getVersionCode().toString()

    @JvmStatic
    fun buildSuggestionUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        val encodedQuery: String = IdEncoder.encode(query)
        // A value of -1 means the parameter is omitted; CacheBuster.allowsShortQuery lowers the
        // minimum to a single character.
        var minTermLength: Int = -1
        if (CacheBuster.allowsShortQuery(query)) {
            minTermLength = 1
        }
        val sb2: StringBuilder = StringBuilder()
        sb2.append(serverUrl)
        sb2.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        sb2.append(encodedQuery)
        sb2.append("&max_response_count=")
        sb2.append(maxResponseCount)
        if (minTermLength != -1) {
            sb2.append("&min_term_length=")
            sb2.append(minTermLength)
        }
        if (lang != null) {
            sb2.append("&lang=")
            sb2.append(lang)
        }
        val build: String = this.appBuild
        if (build != "") {
            sb2.append("&build=")
            sb2.append(build)
        }
        if (citem != "") {
            sb2.append("&citem=")
            sb2.append(citem)
        }
        // Output and format are always sent, and the client id comes after them when it is
        // present.
        sb2.append("&output=json&format=2")
        val locationClientId: String = AppPreferences.getClientId() ?: ""
        if (locationClientId != "") {
            sb2.append("&cid=")
            sb2.append(locationClientId)
        }
        return sb2.toString()
    }
}
