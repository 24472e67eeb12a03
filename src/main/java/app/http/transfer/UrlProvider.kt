package app.http.transfer

/**
 * Builds the url of a file on the given server domain, so a download can be sent to another
 * domain than the one its url names.
 */
abstract class UrlProvider {
    abstract fun buildUrl(domain: String): String
}
