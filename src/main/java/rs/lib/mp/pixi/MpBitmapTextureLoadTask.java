package rs.lib.mp.pixi;

import texture.TextureHandle;

/**
 * Holds the decoded bitmap and its GL texture handle. Either one may be null until it is set.
 */
public abstract class MpBitmapTextureLoadTask extends TextureLoadTask {
    public MpBitmapTextureLoadTask() {
    }

    private Texture bitmap;

    private TextureHandle texture;

    /**
     * True once a bitmap has been set and stays true until setBitmap(null) is called.
     */
    protected final boolean getHasBitmap() {
        return this.bitmap != null;
    }

    public final Texture getBitmap() {
        return this.bitmap;
    }

    public final void setBitmap(Texture texture) {
        this.bitmap = texture;
    }

    public final TextureHandle getTextureHandle() {
        return this.texture;
    }

    public final void setTextureHandle(TextureHandle textureHandle) {
        this.texture = textureHandle;
    }
}
