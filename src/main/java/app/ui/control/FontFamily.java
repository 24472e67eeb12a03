/*
 * Supplies the fixed sans-serif family name; defaultFamily is static, so it is called without
 * INSTANCE.
 */
package app.ui.control;

/**
 * Default UI font family.
 */
public final class FontFamily {
    public static final FontFamily INSTANCE = new FontFamily();

    private FontFamily() {
    }

    public static String defaultFamily() {
        return "sans-serif";
    }
}
