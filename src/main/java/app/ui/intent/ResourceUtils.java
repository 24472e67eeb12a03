/*
 * Converts a dimension resource to dp, rounding to nearest: 33 px at density 2 gives 17.
 */
package app.ui.intent;

import android.content.res.Resources;

public abstract class ResourceUtils {
    public static int dimenToDp(Resources resources, int resId) {
        return Math.round(resources.getDimension(resId) / resources.getDisplayMetrics().density);
    }
}
