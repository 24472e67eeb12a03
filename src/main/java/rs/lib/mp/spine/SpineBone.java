/*
 * Wraps one native bone pointer and forwards each position, scale and active-state read or write
 * to the SpineNative bone functions, fetched through SpineNativeProvider on every call. No bone
 * value is cached on the Java side, so a getter called right after a setter sees the native state.
 * The pointer, the renderer hash and the null flag are fixed at construction.
 */
package rs.lib.mp.spine;

import spine.bridge.SpineNativeProvider;

public final class SpineBone {
    /**
     * The address passed unchanged to every bone call; 0 sets isNull, and the accessors still pass
     * it on as given.
     */
    private final long cptr;
    /**
     * Kept and returned only; no bone call here uses it.
     */
    private final int rendererHash;
    private final boolean isNull;

    public SpineBone(long cptr, int rendererHash) {
        this.cptr = cptr;
        this.rendererHash = rendererHash;
        this.isNull = cptr == 0;
    }

    public final long getCptr() {
        return cptr;
    }

    public final int getRendererHash() {
        return rendererHash;
    }

    /**
     * A single scale is read back, while writes go per axis through setScaleX and setScaleY.
     */
    public final float getScale() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneGetScale(cptr);
    }

    public final float getWorldX() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneGetWorldX(cptr);
    }

    public final float getWorldY() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneGetWorldY(cptr);
    }

    public final float getX() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneGetX(cptr);
    }

    public final float getY() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneGetY(cptr);
    }

    public final boolean isActive() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine().boneIsActive(cptr);
    }

    public final boolean isNull() {
        return isNull;
    }

    public final void setActive(boolean value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetActive(cptr, value);
    }

    public final void setScaleX(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetScaleX(cptr, value);
    }

    public final void setScaleY(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetScaleY(cptr, value);
    }

    public final void setWorldX(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetWorldX(cptr, value);
    }

    public final void setWorldY(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetWorldY(cptr, value);
    }

    public final void setX(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetX(cptr, value);
    }

    public final void setY(float value) {
        SpineNativeProvider.INSTANCE.getNative().getSpine().boneSetY(cptr, value);
    }
}
