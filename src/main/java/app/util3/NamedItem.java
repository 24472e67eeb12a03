/*
 * Read-only contract for an item's caption, description, hint and name strings.
 */
package app.util3;

public interface NamedItem {
    String getCaption();

    String getDescription();

    String getHint();

    String getName();
}
