/*
 * Carries the URL and comment that LandscapeUrlParser extracts, both initially empty.
 */
package app.navigation

internal class LandscapeLink {
    var url: String = ""
    var comment: String = ""
}
