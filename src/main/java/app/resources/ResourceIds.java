/*
 * Holds four resource ids written as number literals and two taken from the generated R class. All
 * six are mutable static fields.
 */
package app.resources;

import yo.app.R;

public abstract class ResourceIds {
    public static int resourceId0 = 2131361812;
    public static int resourceId1 = 2131362066;
    public static int resourceId2 = 2131362985;
    public static int resourceId3 = 2131363088;

    public static int root = R.id.root;
    public static int webView = R.id.web_view;
}
