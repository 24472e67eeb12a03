package app.config

import resource.ResourceLocator

/** A resource at a url, or at a path in the app's assets when the url has no scheme. */
class UrlRequest(val url: String) : ResourceLocator {
    override fun toString(): String = "UrlRequest(url=$url)"
}
