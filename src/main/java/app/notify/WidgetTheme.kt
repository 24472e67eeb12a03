/*
 * Builds a widget colour set from a theme id: fixed ARGB values for "day" and "night", and only a
 * transparent background for any other id.
 */
package app.notify

import android.graphics.Color
import android.os.Build

class WidgetTheme private constructor(@JvmField val themeId: String) {
    /**
     * Each colour is null unless fromThemeId sets it, and on the default branch textColor and
     * accentColor stay null.
     */
    @JvmField
    var backgroundColor: Int? = null

    @JvmField
    var textColor: Int? = null

    @JvmField
    var accentColor: Int? = null

    companion object {
        @JvmStatic
        fun fromThemeId(inThemeId: String): WidgetTheme {
            val theme = WidgetTheme(inThemeId)
            var themeId = inThemeId
            // From API S on, the id passed in is ignored for colours and the default branch always
            // runs, but the instance still keeps that id in themeId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                themeId = "default"
            }
            when (themeId) {
                "day" -> {
                    theme.backgroundColor = 0xFFFFFFFF.toInt()
                    theme.textColor = 0xDE000000.toInt()
                    theme.accentColor = 0x8A000000.toInt()
                }

                "night" -> {
                    theme.backgroundColor = 0xFF000000.toInt()
                    theme.textColor = 0xFFFFFFFF.toInt()
                    theme.accentColor = 0xB3FFFFFF.toInt()
                }

                else -> {
                    theme.backgroundColor = Color.TRANSPARENT
                }
            }
            return theme
        }
    }
}
