package app.ui.control;

import rs.core.event.EventDispatcher;

/**
 * Observable int value holder that dispatches an event when the value changes.
 */
public final class ObservableInt {
    /**
     * Starts at -1, so a first set to 0 or any other value fires the event.
     */
    private int value = -1;

    public EventDispatcher changed = new EventDispatcher();
    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        // Dispatches only on a real change; setting the same value is silent.
        if (this.value != value) {
            this.value = value;
            this.changed.dispatch(null);
        }
    }
}
