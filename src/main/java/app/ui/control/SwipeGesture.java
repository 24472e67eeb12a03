/*
 * Event of type "swipe" with a mutable enabled flag that starts true.
 */
package app.ui.control;

import rs.core.event.Event;

public final class SwipeGesture extends Event {
    private boolean enabled = true;

    public SwipeGesture() {
        super("swipe");
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
}
