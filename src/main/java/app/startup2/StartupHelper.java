/*
 * A static hook that takes a Context. Its body is empty, so calling it has no effect.
 */
package app.startup2;

import android.content.Context;

public abstract class StartupHelper {
    public static void attachContext(Context context) {
    }
}
