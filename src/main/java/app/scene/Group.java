/*
 * Base container that keeps an ordered list of child nodes, along with a depth and a zoom value.
 * Zoom starts at 1.
 */
package app.scene;

import java.util.ArrayList;

public abstract class Group {
    private int depth;
    private float zoom = 1f;
    private ArrayList<Node> children;

    public Group() {
        this.children = new ArrayList();
    }

    /**
     * Rejects null and any node already in the list, which indexOf finds by equals. Both cases
     * throw IllegalStateException, so each child appears at most once.
     */
    public final void addChild(Node obj) {
        if (obj == null) {
            throw new IllegalStateException("ArgumentError");
        }
        if (this.children.indexOf(obj) != -1) {
            throw new IllegalStateException("ArgumentError");
        }
        this.children.add(obj);
    }

    /**
     * Calls update on each child in list order and then empties the list. The count is read once,
     * before the loop starts.
     */
    public void disposeChildren() {
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            (this.children.get(i)).update();
        }
        this.children.clear();
    }

    public final int getDepth() {
        return this.depth;
    }

    public final ArrayList<Node> getChildren() {
        return this.children;
    }

    public final void setDepth(int v) {
        this.depth = v;
    }

    public final void setZoom(float v) {
        this.zoom = v;
    }
}
