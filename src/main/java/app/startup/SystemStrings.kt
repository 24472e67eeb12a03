/*
 * Looks up a named string in the Android system resources, returning the given default when the
 * identifier resolves to 0.
 */
package app.startup

import android.content.res.Resources

object SystemStrings {
    @JvmStatic
    fun getSystemStringOr(name:String?, defaultValue:String): String {
        val resId = Resources.getSystem().getIdentifier(name, "string", "android")
        return if (resId != 0) {
            Resources.getSystem().getString(resId)
        } else {
            defaultValue
        }
    }

}
