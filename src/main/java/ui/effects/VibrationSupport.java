/*
 * Reports whether the device can vibrate. Where PlatformChecks allows, it asks
 * Vibrator.hasVibrator; otherwise it treats the presence of the vibrator service as the answer.
 */
package ui.effects;

import android.content.Context;
import android.os.Vibrator;

public abstract class VibrationSupport {
    public static boolean hasVibrator(Context context) {
        if(PlatformChecks.canCheckVibrator())
            return ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();

        return context.getSystemService(Context.VIBRATOR_SERVICE) != null;
    }
}
