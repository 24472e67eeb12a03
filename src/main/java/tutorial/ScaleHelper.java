/*
 * Returns a fixed scale of 0.35, raised by half on large screens: 0.35 × 1.5 = 0.525.
 */
package tutorial;

import config.FeatureFlags;

public final class ScaleHelper {
    public static final ScaleHelper INSTANCE = new ScaleHelper();

    private ScaleHelper() {
    }

    public final float getScale() {
        float scaleFactor = FeatureFlags.INSTANCE.isLargeScreen() ? 1.5f : 1.0f;
        return 0.35f * scaleFactor;
    }
}
