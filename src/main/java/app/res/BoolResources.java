/*
 * Static fields hold R.bool resource ids, not boolean values; a caller must still resolve each id
 * through the Android Resources to get the flag for the current configuration.
 */
package app.res;

import yo.app.R;

/**
 * Boolean resources, handed out from R.
 */
public abstract class BoolResources {
    public static int forceDark = R.bool.force_dark;
    public static int isTablet = R.bool.is_tablet;
    public static int is_desktop = R.bool.is_desktop;
    public static int reverseLegendGradient = R.bool.reverse_legend_gradient;
    public static int useDefaultTextColor = R.bool.use_default_text_color;
    public static int useMapStyle = R.bool.use_map_style;
    public static int useThemedPopupMenu = R.bool.use_themed_popup_menu;
}
