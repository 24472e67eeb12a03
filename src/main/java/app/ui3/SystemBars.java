/*
 * Sets a view group's system UI flags for immersive full screen, hiding the navigation bar too
 * when asked; update and setImmersive both reach the same code.
 */
package app.ui3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class SystemBars {
    /** The eraser screens' name for setImmersive. */
    public static void update(Activity activity, ViewGroup viewGroup, boolean immersive, boolean hideNavigation) {
        setImmersive(activity, viewGroup, immersive, hideNavigation);
    }

    public static void setImmersive(Activity activity, ViewGroup viewGroup, boolean immersive, boolean hideNavigation) {
        applySystemUiFlags(viewGroup, immersive, hideNavigation);
    }

    private static void applySystemUiFlags(ViewGroup viewGroup, boolean immersive, boolean hideNavigation) {
        int flags = 0;
        // hideNavigation is ignored unless immersive is set; with immersive false the flags are 0,
        // which clears every flag set here.
        if (immersive) {
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (hideNavigation) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        viewGroup.setSystemUiVisibility(flags);
    }
}
