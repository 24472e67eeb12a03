/*
 * Copies a string-keyed map into an Android Bundle, accepting String, Boolean, Double, Int and
 * Parcelable values.
 */
package app.ui.intent

import android.os.Bundle
import android.os.Parcelable

fun toBundle(map: Map<String, Any?>): Bundle {
  return checkNotNull(toBundleOrNull(map))
}

fun toBundleOrNull(map: Map<String, Any?>?): Bundle? {
  return if (null == map) null else putMapInto(map, Bundle())
}

/**
 * Writes into the bundle passed in and returns that same bundle.
 */
fun putMapInto(map: Map<String, Any?>, bundle: Bundle): Bundle {
  for (key in map.keys) {
    when (val value = map[key]) {
      is String -> bundle.putString(key, value)
      is Boolean -> bundle.putBoolean(key, value)
      is Double -> bundle.putDouble(key, value)
      is Int -> bundle.putInt(key, value)
      is Parcelable -> bundle.putParcelable(key, value)
      else -> {
        // Null values land here too, so a map holding any null throws an Error.
        throw Error("$value type NOT supported")
      }
    }
  }
  return bundle
}
