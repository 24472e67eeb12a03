/*
 * Holds a text appearance style id and, under the name DEFAULT, an XML resource id.
 */
package app.resources;

import yo.app.R;

public abstract class StyleResourceIds {
    public static int styleResourceId0 = R.style.C1TextAppearance;
    public static int DEFAULT = R.xml.units_settings;
}
