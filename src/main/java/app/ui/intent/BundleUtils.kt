/*
 * Reads Bundles, either as one required string or as a map of their entries.
 */
package app.ui.intent

import android.os.Bundle

fun Bundle.getRequiredString(key: String) = checkNotNull(getString(key))

fun Bundle.toMap() = mutableMapOf<String, Any>().apply {
  for (key in keySet()) {
    @Suppress("DEPRECATION")
    this[key] = this@toMap.get(key) ?: continue
  }
}
