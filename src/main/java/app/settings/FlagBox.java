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
}
