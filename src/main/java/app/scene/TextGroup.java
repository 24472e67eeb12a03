/*
 * A group holding a text string, a scale and a text scale, plus visibility.
 */
package app.scene;

public final class TextGroup extends Group {
    private String text;
    public boolean visible;
    private float scale;
    public float scaleText;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setScale(float v) {
        this.scale = v;
    }

    /**
     * Same rules as addChild: a null or repeated frame throws.
     */
    public final void addFrame(Node frame) {
        addChild(frame);
    }
}
