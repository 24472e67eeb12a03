package app.map;

/**
 * A marker on the map that can be identified by id and shown or hidden.
 */
public interface MapMarker {
    String getId();

    void setVisible(boolean visible);

    // the members that yo.host.map's Google marker adapter gives (the marker's shown state, its info window)
    boolean isVisible();

    void showBubble();
}
