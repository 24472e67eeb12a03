/*
 * Puts a map view behind one interface: creating and loading the map by type, adding bitmap or
 * resource markers and tile overlays, and moving the camera with or without animation. It also
 * covers reading and bounding zoom, converting coordinates through a projection, and forwarding
 * the lifecycle calls onStart, onStop and dispose. getOnMapReady exposes an event dispatcher, and
 * map clicks, marker clicks and camera changes go to registered listeners.
 */
package app.map;

import app.map.overlay.TileOverlay;
import app.map.overlay.TileOverlayOptions;

import callback.Callback1;

import rs.core.event.ChangeListener;
import rs.core.event.EventDispatcher;

public interface MapApi {
    MapMarker addMarkerFromBitmap(MarkerOptions options);

    MapMarker addMarkerFromResource(MarkerOptions options);

    TileOverlay addTileOverlay(TileOverlayOptions tileOverlayOptions);

    void createMapAndLoadAsync(int type);

    void dispose();

    boolean getApplyTransparencyToTiles();

    CameraPosition getCameraPosition();

    MapProjection getMapProjection();

    int getMaxZoom();

    int getMinZoom();

    EventDispatcher getOnMapReady();

    boolean getSupportsSettingMinMaxZoom();

    MapUiSettings getUISettings();

    VisibleRegion getVisibleRegion();

    boolean isInvisibleOverlayTileLoadAllowed();

    boolean isMapServiceAvailable();

    void loadStyle(int id);

    void moveCamera(GeoPoint point, float zoom, boolean animate);

    void moveCamera(GeoPoint point, int zoom);

    void onStart();

    void onStop();

    void setMaxZoom(int maxZoom);

    void setMinZoom(int minZoom);

    void setOnCameraChangeListener(ChangeListener changeListener);

    void setOnMapClickListener(Callback1 listener);

    void setOnMarkerClickListener(Callback1 listener);

    void showErrorDialog();
}
