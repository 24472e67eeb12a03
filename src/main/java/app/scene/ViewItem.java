/*
 * A view entry with a label, a hint, a scale and selection state. Its bounds and padding
 * transforms are created at construction, and it starts visible. reset does nothing.
 */
package app.scene;

public final class ViewItem {
    public String label;
    private String hint;
    public BoneTransform padding;
    private float scale;
    public boolean selected;
    public boolean visible;
    private BoneTransform bounds;

    public ViewItem() {
        this.bounds = new BoneTransform();
        this.padding = new BoneTransform();
        this.visible = true;
    }

    public final void setScale(float v) {
        this.scale = v;
    }

    public final BoneTransform getBounds() {
        return this.bounds;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final void reset() {
    }
}
