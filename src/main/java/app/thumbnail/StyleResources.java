package app.thumbnail;

/**
 * Android style resource id; must match the generated resource table.
 */
public abstract class StyleResources {
    public static int styleId = 2132018547;
    /** The radar map's style (a Google Maps style: an empty rule list keeps the map's own look). */
    public static int mapStyle = yo.app.R.raw.map_style;
    /** The comment menu's theme, where the themed popup menu is on (BoolResources.useThemedPopupMenu). */
    public static int popupMenuTheme = yo.app.R.style.CommentPopupMenuTheme;
}
