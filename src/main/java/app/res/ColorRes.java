/*
 * Static fields hold R.color resource ids, not colour values; resolving one through the Android
 * Resources gives the colour for the current configuration, so qualified resources can swap the
 * value behind the same id.
 */
package app.res;

import yo.app.R;

/**
 * Colour resources, handed out from R.
 */
public abstract class ColorRes {
    public static int FILL_AREA = R.color.fill_area;
    public static int accent = R.color.accent;
    public static int badgeBackground = R.color.badge_background;
    public static int dayColor = R.color.day_color;
    public static int maskColor = R.color.mask_color;
    public static int nightColor = R.color.night_color;
    public static int notification_accent = R.color.notification_accent;
    public static int primary = R.color.primary;
    public static int progressTint = R.color.progress_tint;
}
