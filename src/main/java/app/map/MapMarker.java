package app.map;

/**
 * A marker on the map that can be identified by id and shown or hidden.
 */
public interface MapMarker {
    String getId();

    void setVisible(boolean visible);
}
