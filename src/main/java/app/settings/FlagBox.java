package app.settings;

/**
 * Simple mutable flag holder.
 */
public final class FlagBox {
    /**
     * Public and mutable; readers see writes directly, with no events.
     */
    public boolean enabled;

    public FlagBox(boolean enabled) {
        this.enabled = enabled;
    }

    /** The dialog or menu state it carries (the organizer's add menu), shown when enabled. */
    public ui.ButtonState state;

    public FlagBox(ui.ButtonState state) {
        this(state.isVisible());
        this.state = state;
    }
}
