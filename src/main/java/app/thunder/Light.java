package app.thunder;

/**
 * The light a landscape is lit by: its colour, and whether it is dark, when lamps and lit windows
 * are on. The landscape's context sets it.
 */
public final class Light {
    private int color = 0xffffff;
    private boolean dark;

    /** How bright the light is, 1 by default (a shot dims it): the context scales the light's colour by it. */
    public final Brightness brightness = new Brightness();

    public static final class Brightness {
        private double value = 1;
        Runnable onChange;

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            if (this.value == value) return;
            this.value = value;
            if (onChange != null) onChange.run();
        }
    }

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
