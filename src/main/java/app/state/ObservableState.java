/*
 * Abstract holder of a value plus dirty and ready flags and a change dispatcher; each subclass
 * defines update().
 */
package app.state;

import rs.core.event.EventDispatcher2;

public abstract class ObservableState {
    private Object value;
    private boolean dirty;
    private boolean ready;

    public abstract void update();

    /**
     * The setters below don't dispatch through changeEvent; changing value or ready fires nothing
     * by itself.
     */
    public EventDispatcher2 changeEvent = new EventDispatcher2();

    public final Object getValue() {
        return this.value;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
