/*
 * Toggles two map controls: rotate gestures and on-screen zoom buttons.
 */
package app.map;

public interface MapUiSettings {
    void setRotateGesturesEnabled(boolean enabled);

    void setZoomControlsEnabled(boolean enabled);
}
