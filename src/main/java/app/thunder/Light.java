package app.thunder;

/**
 * The light a landscape is lit by: its colour, and whether it is dark, when lamps and lit windows
 * are on. The landscape's context sets it.
 */
public final class Light {
    private int color = 0xffffff;
    private boolean dark;

    boolean set(int color, boolean dark) {
        if (this.color == color && this.dark == dark) return false;
        this.color = color;
        this.dark = dark;
        return true;
    }

    public int getColor() {
        return color;
    }

    public boolean isDark() {
        return dark;
    }

    /** The lamps are on while it is dark. */
    public boolean isOn() {
        return dark;
    }

    public boolean isDaytime() {
        return !dark;
    }
}
