/*
 * Splits a landscape link into a comment taken from its fragment and a URL without the fragment.
 */
package app.navigation

import android.net.Uri

internal object LandscapeUrlParser {
    fun parse(uriString: String): LandscapeLink {
        return LandscapeUrlParser.parseUrl(uriString)
    }

    private fun parseUrl(value: String): LandscapeLink {
        val u = Uri.parse(value)

        val o = LandscapeLink()
        // Strips "commento-" from the fragment; a link without a fragment fails checkNotNull with
        // IllegalStateException.
        val comment = u.fragment?.replace("commento-", "")
        checkNotNull(comment)
        o.comment = comment

        val u1 = Uri.Builder()
                .scheme(u.scheme)
                .authority(u.authority)
                .path(u.path)
                .build()

        o.url = u1.toString()

        val last = u1.lastPathSegment

        checkNotNull(last)

        // A non-numeric last segment becomes a package-style landscape id
        try {
            // A numeric segment such as "634" keeps the URL, while "abc" replaces it with the
            // prefixed id.
            Integer.parseInt(last)
        } catch (e: java.lang.NumberFormatException) {
            o.url = "com.yowindow.$last"
        }

        return o
    }
}
