package app.ui3;

import android.app.Activity;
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
        // Non-immersive mode writes 0, clearing all flags.
        int flags = 0;
        if (immersive) {
            flags = 5124;
            // Navigation flags are added only in immersive mode.
            if (hideNavigation) {
                flags |= 514;
            }
        }
        viewGroup.setSystemUiVisibility(flags);
    }
}
