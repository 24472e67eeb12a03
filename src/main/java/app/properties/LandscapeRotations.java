/*
 * Reads the rotation of a landscape's default view from its manifest; getRotation and
 * getViewRotation both return that same value by delegating to the private reader.
 */
package app.properties;

import yo.lib.mp.model.landscape.LandscapeInfo;

public abstract class LandscapeRotations {
    public static final int getViewRotation(LandscapeInfo landscapeInfo) {
        return readViewRotation(landscapeInfo);
    }

    public static int getRotation(LandscapeInfo landscapeInfo) {
        return getViewRotation(landscapeInfo);
    }

    private static final int readViewRotation(LandscapeInfo landscapeInfo) {
        return landscapeInfo.getManifest().getDefaultView().getRotation();
    }
}
