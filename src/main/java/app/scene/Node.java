/*
 * Base scene node with a caption, tag, width and height. update is an empty hook that subclasses
 * can override. Group.disposeChildren calls it on each child.
 */
package app.scene;

public abstract class Node {
    private String caption;
    private int height;
    private int width;
    private String tag;

    public Node() {
    }

    public void update() {
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setHeight(int v) {
        this.height = v;
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final void setWidth(int v) {
        this.width = v;
    }
}
