/*
 * Mutable holder for an integer level and an enabled flag; they start at 0 and false, and the
 * setters store values unchecked.
 */
package app.comment2;

public final class LevelState {
    private int level;
    private boolean enabled;

    public final int getLevel() {
        return this.level;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLevel(int level) {
        this.level = level;
    }
}
