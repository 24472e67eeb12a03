package ui.effects;

import android.os.Build;

/**
 * Platform checks for the effects in this package: Vibrator.hasVibrator() exists from API 11,
 * and view transitions run from API 14.
 */
final class PlatformChecks {
    private PlatformChecks() {
    }

    static boolean canCheckVibrator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    static boolean areTransitionsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
