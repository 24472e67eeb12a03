/*
 * Builds an Android WallpaperColors by passing the three colors, in order, to its constructor.
 */
package app.landscape4;

import android.app.WallpaperColors;
import android.graphics.Color;

public abstract class WallpaperColorsFactory {
    public static WallpaperColors createWallpaperColors(Color primary, Color secondary, Color tertiary) {
        return new WallpaperColors(primary, secondary, tertiary);
    }
}
