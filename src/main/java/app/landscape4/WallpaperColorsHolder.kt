/*
 * Holds the current WallpaperColors and announces each change through changes; setColors
 * dispatches only when the new value differs by equality.
 */
package app.landscape4

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.core.event.EventDispatcher

class WallpaperColorsHolder {
    private var colors: WallpaperColors? = null

    val changes = EventDispatcher<WallpaperColors?>()

    fun getColors(): WallpaperColors? = colors

    fun setColors(value: WallpaperColors?) {
        if (colors == value) return
        colors = value
        changes.dispatch(value)
    }

    fun updateFromMpColors(mpColors: MpColors) {
        // WallpaperColors can only be built from Color values on API 27 and later, so older
        // devices keep the previous colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setColors(WallpaperColors(Color.valueOf(mpColors.primary), Color.valueOf(mpColors.secondary), Color.valueOf(mpColors.tertiary)))
        }
    }

    fun updateFromTextureExtra(textureExtra: WallpaperColorsHolder) {
        setColors(textureExtra.colors)
    }

    fun copyFrom(other: WallpaperColorsHolder) = updateFromTextureExtra(other)
}
