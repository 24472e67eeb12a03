/*
 * Holds three layout resource ids, taken from the generated R class, as mutable static fields.
 */
package app.resources;

import yo.app.R;

public abstract class LayoutResourceIds {
    public static int layoutResourceId0 = R.layout.data_view;
    public static int layoutResourceId1 = R.layout.right_side;
    public static int about = R.layout.about;
}
