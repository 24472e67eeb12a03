/*
 * Task2 subclass that records which Slot owns it, read and written through its accessors.
 */
package app.controller2;

import rs.core.task.Task2;

public abstract class OwnedTask extends Task2 {
    private Slot owner;

    public final Slot getOwner() {
        return this.owner;
    }

    public final void setOwner(Slot slot) {
        this.owner = slot;
    }
}
