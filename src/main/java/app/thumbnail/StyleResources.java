package app.thumbnail;

/**
 * Android style resource id; must match the generated resource table.
 */
public abstract class StyleResources {
    public static int styleId = 2132018547;
}
