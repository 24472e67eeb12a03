package app.scene;

/**
 * A bone or display transform of the armature scene data: position, skew angles in radians and
 * scale. A new transform is all zeros (scale included); ArmatureConverter fills it from the native
 * armature's transform.
 */
public final class BoneTransform {
    public float x;
    public float y;
    public float skewX;
    public float skewY;
    public float scaleX;
    public float scaleY;

    /**
     * Adds the other transform's values to this one's, each to its own; on a new transform that
     * makes a copy of the other.
     */
    public final void add(BoneTransform other) {
        this.x += other.x;
        this.y += other.y;
        this.skewX += other.skewX;
        this.skewY += other.skewY;
        this.scaleX += other.scaleX;
        this.scaleY += other.scaleY;
    }

    public final void copyFrom(BoneTransform other) {
        this.x = other.x;
        this.y = other.y;
        this.skewX = other.skewX;
        this.skewY = other.skewY;
        this.scaleX = other.scaleX;
        this.scaleY = other.scaleY;
    }
}
