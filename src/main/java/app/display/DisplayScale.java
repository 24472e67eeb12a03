/*
 * Picks a screen-density bucket index once and caches it: getDpi triggers readDpi, which returns a
 * debug-forced value or resolves one from feature flags, screen diagonal and aspect ratio. Each
 * path ends in bucketByThreshold, which compares the shorter screen side with the ScreenDensity
 * scales times a divisor.
 */
package app.display;

import app.util.AppContextHolder;
import core.MpDebug;

import debug.Assert;

import kotlin.Lazy;
import kotlin.LazyKt;

import config.FeatureFlags;

import android.content.Context;

import rs.lib.mp.pixi.ScreenDensity;

/**
 * Picks the DPI bucket for the device from its screen size and shape.
 *
 * The bucket is computed once and cached.
 */
public final class DisplayScale {

    /**
     * The initializer touches instance only when getValue first runs, which is after class
     * initialization, so this field can be declared before instance; Kotlin's default lazy is
     * synchronized.
     */
    private static final Lazy dpi$delegate = LazyKt.lazy(() -> DisplayScale.instance.readDpi());
    public static final DisplayScale instance = new DisplayScale();

    private DisplayScale() {
    }

    public final int getDpi() {
        return ((Number) dpi$delegate.getValue()).intValue();
    }


    private int resolveDpiBucket(Context context) {
        if (FeatureFlags.INSTANCE.useLargeScale()) {
            return bucketByThreshold(460.0f);
        }
        if (FeatureFlags.INSTANCE.useDefaultScale()) {
            return bucketByMinSide();
        }

        // Only screens under 8 inches use the aspect-dependent divisor; e.g. 1080x2340 gives an
        // aspect of 2.17, so 700, and 1536x2048 gives 1.33, so 780.
        if (Assert.getScreenDiagonalInches(context) < 8.0d) {
            double aspect = Math.max((double) FeatureFlags.INSTANCE.getScreenWidth() / FeatureFlags.INSTANCE.getScreenHeight(), (double) FeatureFlags.INSTANCE.getScreenHeight() / FeatureFlags.INSTANCE.getScreenWidth());
            return bucketByThreshold(aspect < 1.5d ? 780.0f : 700.0f);
        }

        return bucketByMinSide();
    }

    private int bucketByMinSide() {
        return bucketByThreshold(950.0f);
    }

    /**
     * Returns the first i with minSide < scales[i] * divisor, else 5; e.g. minSide 1080 with
     * divisor 950 needs scales[i] above about 1.137.
     */
    private int bucketByThreshold(float divisor) {
        float minSide = Math.min(FeatureFlags.INSTANCE.getScreenWidth(), FeatureFlags.INSTANCE.getScreenHeight());
        float[] scales = ScreenDensity.INSTANCE.getScales();
        int length = scales.length;
        for (int i = 0; i < length; i++) {
            if (minSide < scales[i] * divisor) {
                return i;
            }
        }
        return 5;
    }

    private static final int readDpi() {
        // A debug override replaces the computed bucket and must then be given.
        if (MpDebug.forceDpi) {
            int dpi = MpDebug.dpi;
            if (dpi == -1) {
                throw new IllegalStateException("MpDebug.DPI must be set");
            }
            return dpi;
        }
        return instance.resolveDpiBucket(AppContextHolder.INSTANCE.getContext());
    }
}
