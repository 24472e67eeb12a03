package app.armature;

import app.scene.BoneTransform;

/**
 * What a bone and a slot of an armature share: a name, a transform, the enabled (shown) and
 * selected flags of its data, the bone a slot hangs on and the armature it belongs to. Reset and
 * dispose take it out of its armature.
 */
public abstract class ArmatureNode {
    private String name;
    private final BoneTransform transform = new BoneTransform();
    private boolean enabled = true;
    private boolean selected;
    private ArmatureBone bone;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public BoneTransform getTransform() {
        return transform;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public ArmatureBone getBone() {
        return bone;
    }

    public void setBone(ArmatureBone value) {
        bone = value;
    }

    /** A node is shown while its data enables it (a bone's data: ViewItem.visible). */
    public boolean isVisible() {
        return enabled;
    }

    public abstract void setVisible(boolean value);

    public abstract Armature getParent();

    public abstract void setParent(Armature armature);

    /** Leaves the armature (Armature.reset clears its own lists, so the removal is skipped there). */
    public void reset() {
        setParent(null);
    }

    public void dispose() {
        reset();
    }
}
