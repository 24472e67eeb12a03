package android.app.wallpaper;

/**
 * The host's gap, not the app's: Robolectric 4.18.1's WallpaperManager shadow names this class of
 * later Android versions in its signatures, and SDK 35's android-all lacks it, so the shadow can't
 * be loaded without it. Nothing calls it on SDK 35.
 */
public final class WallpaperDescription {
}
