/*
 * A node with an int value, which starts at 0, and an enabled flag that starts true.
 */
package app.scene;

public final class ValueNode extends Node {
    private boolean enabled;
    private int value;

    public ValueNode() {
        this.enabled = true;
    }

    public final void setValue(int i) {
        this.value = i;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
