/*
 * Mutable holder of eight public int fields, all defaulting to zero.
 */
package app.ui.intent;

public final class ColorScheme {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int background;
    public int textColorPrimary;
    public int accent;
    public int textColor;
}
