/*
 * Mutable holder for one text value, which stays null until setText is called.
 */
package app.settings;

/**
 * Holder for arbitrary textual content.
 */
public final class TextHolder {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String value) {
        this.text = value;
    }
}
