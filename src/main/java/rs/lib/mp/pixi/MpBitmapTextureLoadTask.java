/*
 * Carries the inputs and outputs of a bitmap texture load on top of TextureLoadTask: the bitmap
 * Texture, the resulting TextureHandle, the wrap mode, the default-filter flag and the target
 * texture manager. Each is a plain field with a getter and a setter, and no value is checked.
 */
package rs.lib.mp.pixi;

import texture.TextureHandle;

public abstract class MpBitmapTextureLoadTask extends TextureLoadTask {
    public MpBitmapTextureLoadTask() {
    }

    private Texture bitmap;

    private TextureHandle texture;

    /**
     * True once setBitmap has been given a non-null Texture; setBitmap(null) makes it false again.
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

    /**
     * Starts at -1 until setWrapMode is called.
     */
    private int wrapMode = -1;
    private boolean useDefaultFilter;
    private MpTextureManager textureManager;

    public final int getWrapMode() {
        return wrapMode;
    }

    public final void setWrapMode(int value) {
        wrapMode = value;
    }

    public final boolean getUseDefaultFilter() {
        return useDefaultFilter;
    }

    public final void setUseDefaultFilter(boolean value) {
        useDefaultFilter = value;
    }

    /** The manager the loaded texture is created in; null: the renderer's own. */
    public final MpTextureManager getTextureManager() {
        return textureManager;
    }

    public final void setTextureManager(MpTextureManager value) {
        textureManager = value;
    }
}
