/*
 * Classifies query text: 1 when CacheBuster.allowsShortQuery accepts it, otherwise 2.
 */
package app.location

import app.util.CacheBuster

object QueryClassifier {
    fun classifyQuery(text: String): Int {
        if (CacheBuster.allowsShortQuery(text)) {
            return 1
        }
        return 2
    }
}
