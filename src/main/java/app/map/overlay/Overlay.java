/*
 * Map overlay contract: visibility, clearing its tile cache, and removal.
 */
package app.map.overlay;

public interface Overlay {
    boolean isVisible();

    void setVisible(boolean value);

    void clearTileCache();

    void remove();
}
