/*
 * True when the context's package name matches the sample app's name, ignoring case.
 */
package app.ui3;

import android.content.Context;

public abstract class PackageChecker {
    public static boolean isSampleApp(Context context) {
        return context.getPackageName().equalsIgnoreCase("yo.skyeraser.sample");
    }
}
