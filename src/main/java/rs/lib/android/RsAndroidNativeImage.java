/*
 * Singleton ImageCodec whose eight methods are all native: each call goes straight to native code,
 * with images and pixel data passed as byte arrays and option or result values as int arrays.
 * Calling any of them before a library providing these natives is loaded throws
 * UnsatisfiedLinkError.
 */
package rs.lib.android;

import spine.bridge.ImageCodec;

public final class RsAndroidNativeImage implements ImageCodec {
    public static final RsAndroidNativeImage INSTANCE = new RsAndroidNativeImage();

    private RsAndroidNativeImage() {
    }

    @Override
    public native void blend(byte[] dst, byte[] src, int[] opts, int blendMode);

    @Override
    public native void copyChannel(byte[] dst, byte[] src, int dstChannel, int srcChannel, int width);

    @Override
    public native void gaussianBlur(byte[] image, int[] opts, int radius, int width);

    @Override
    public native boolean getBasicInfo(byte[] data, int[] out);

    @Override
    public native void invert(byte[] src);

    @Override
    public native byte[] loadFromMemory(byte[] rawBytes, int len, int[] outInfo);

    @Override
    public native byte[] resize(byte[] data, int[] opts, int filter, int width, int height, boolean smooth);

    @Override
    public native void setTransparentColor(byte[] data, int width, long color);
}
