/*
 * A named group whose range transform starts at a scale of 1 on both axes, with an offset vector
 * and a ratio.
 */
package app.scene;

import app.geometry.Vec2;

public final class SliderGroup extends Group {
    private String name;
    public boolean enabled;
    private Vec2 offset;
    private BoneTransform range;
    private float ratio;

    public SliderGroup() {
        BoneTransform boneTransform = new BoneTransform();
        boneTransform.scaleX = 1f;
        boneTransform.scaleY = 1f;
        this.range = boneTransform;
        this.offset = new Vec2();
    }

    public final String getName() {
        return this.name;
    }

    public final Vec2 getOffset() {
        return this.offset;
    }

    public final BoneTransform getRange() {
        return this.range;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setRatio(float v) {
        this.ratio = v;
    }

    /**
     * Delegates to addChild, so a null frame or one already present throws IllegalStateException.
     */
    public final void addFrame(Node frame) {
        addChild(frame);
    }
}
