/*
 * Declares native image operations on raw byte arrays: probing and decoding encoded data,
 * resizing, blending, channel copying, blur, color keying and inversion. Decoded and resized
 * pixels are return values, and image info goes through int arrays.
 */
package spine.bridge;

/**
 * Native image operations on byte arrays.
 */
public interface ImageCodec {
    boolean getBasicInfo(byte[] encodedData, int[] outInfo);

    byte[] loadFromMemory(byte[] encodedData, int desiredChannels, int[] outInfo);

    byte[] resize(byte[] pixels, int[] sourceInfo, int width, int height, int smooth, boolean flipY);

    void blend(byte[] target, byte[] sources, int[] geometry, int blendMode);

    void copyChannel(byte[] dest, byte[] src, int srcOffset, int dstOffset, int channelsTimes4);

    void gaussianBlur(byte[] pixels, int[] info, int radius, int channels);

    void setTransparentColor(byte[] pixels, int key, long world);

    void invert(byte[] pixels);
}
