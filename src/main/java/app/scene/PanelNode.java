/*
 * A node that carries start and end points with matching start and end bounds, and an active flag
 * that starts true.
 */
package app.scene;

import app.geometry.Vec2;

public final class PanelNode extends Node {
    private boolean active = true;
    private Vec2 endPoint;
    public BoneTransform endBounds;
    private Vec2 startPoint;
    public BoneTransform startBounds;

    /**
     * All four objects are created here, so the getters do not return null unless a public bounds
     * field is replaced later.
     */
    public PanelNode() {
        this.startBounds = new BoneTransform();
        this.endBounds = new BoneTransform();
        this.startPoint = new Vec2();
        this.endPoint = new Vec2();
    }

    public final Vec2 getStartPoint() {
        return this.startPoint;
    }

    public final Vec2 getEndPoint() {
        return this.endPoint;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
