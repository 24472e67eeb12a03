package app.landscape4;

import android.app.WallpaperColors;
import android.graphics.Color;

public abstract class WallpaperColorsFactory {
    /**
     * Argument order is primary, secondary, tertiary, as the WallpaperColors constructor takes
     * them.
     */
    public static WallpaperColors createWallpaperColors(Color color, Color color2, Color color3) {
        return new WallpaperColors(color, color2, color3);
    }
}
