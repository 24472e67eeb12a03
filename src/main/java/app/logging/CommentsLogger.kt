/*
 * Routes calls to the core log and severe functions; info messages get a "Comments::" tag prefix.
 */
package app.logging

import rs.core.log
import rs.core.severe

object CommentsLogger {
    private const val commentsTag = "Comments"
    private var enabled = true

    fun logInfo(tag: String, message: String) {
        log("$commentsTag::$tag", message)
    }

    fun logError(tag: String, message: String) {
        severe("$tag::$message")
    }
}
