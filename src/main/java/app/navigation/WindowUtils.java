/*
 * Writes the given display-cutout mode into a window's layout params, which decides how the window
 * is laid out around the cutout.
 */
package app.navigation;

import android.view.WindowManager;

public abstract class WindowUtils {
   public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
      params.layoutInDisplayCutoutMode = mode;
   }
}
