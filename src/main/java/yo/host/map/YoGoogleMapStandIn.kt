package yo.host.map

import android.app.Activity
import app.map.CameraPosition
import app.map.GeoBounds
import app.map.GeoPoint
import app.map.MapApi
import app.map.MapMarker
import app.map.MapProjection
import app.map.MapUiSettings
import app.map.MarkerOptions
import app.map.ScreenPoint
import app.map.VisibleRegion
import app.map.overlay.TileOverlay
import app.map.overlay.TileOverlayOptions
import callback.Callback1
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.p

/**
 * Stand-in for the radar screen's Google map: Google Maps is not in the build, so the map service
 * is unavailable. No map is made and onMapReady never fires; markers and overlays are kept but drawn
 * nowhere, and the camera and zoom limits hold what they are set to.
 */
class YoGoogleMap(private val activity: Activity) : MapApi {
    private val onMapReady = EventDispatcher<Any?>()
    private var camera = CameraPosition(GeoPoint(0.0, 0.0), 0f)
    private var minZoom = 0
    private var maxZoom = 0
    private var markerCount = 0

    private inner class Marker : MapMarker {
        private val id = "m" + markerCount++
        private var shown = true

        override fun getId(): String = id

        override fun setVisible(visible: Boolean) {
            shown = visible
        }
    }

    private class Overlay(private var visible: Boolean) : TileOverlay {
        override fun isVisible(): Boolean = visible

        override fun setVisible(value: Boolean) {
            visible = value
        }

        override fun clearTileCache() {}

        override fun remove() {}
    }

    override fun addMarkerFromBitmap(options: MarkerOptions): MapMarker = Marker()

    override fun addMarkerFromResource(options: MarkerOptions): MapMarker = Marker()

    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions): TileOverlay = Overlay(tileOverlayOptions.visible)

    override fun createMapAndLoadAsync(type: Int) {
        p("YoGoogleMap", "createMapAndLoadAsync: no map service")
    }

    override fun dispose() {
        onMapReady.removeAll()
    }

    override fun getApplyTransparencyToTiles(): Boolean = false

    override fun getCameraPosition(): CameraPosition = camera

    /** With no map on screen every screen point lies at the camera's target. */
    override fun getMapProjection(): MapProjection = object : MapProjection {
        override fun fromScreenLocation(point: ScreenPoint): GeoPoint = camera.target

        override fun toScreenLocation(point: GeoPoint): ScreenPoint = ScreenPoint(0, 0)
    }

    override fun getMaxZoom(): Int = maxZoom

    override fun getMinZoom(): Int = minZoom

    override fun getOnMapReady(): EventDispatcher<*> = onMapReady

    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    override fun getUISettings(): MapUiSettings = object : MapUiSettings {
        override fun setRotateGesturesEnabled(enabled: Boolean) {}

        override fun setZoomControlsEnabled(enabled: Boolean) {}
    }

    override fun getVisibleRegion(): VisibleRegion {
        val t = camera.target
        return VisibleRegion(GeoBounds(t, t), t, t, t, t)
    }

    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = false

    override fun isMapServiceAvailable(): Boolean = false

    override fun loadStyle(id: Int) {}

    override fun moveCamera(point: GeoPoint, zoom: Float, animate: Boolean) {
        camera = CameraPosition(point, zoom)
    }

    override fun moveCamera(point: GeoPoint, zoom: Int) {
        camera = CameraPosition(point, zoom.toFloat())
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun setMaxZoom(maxZoom: Int) {
        this.maxZoom = maxZoom
    }

    override fun setMinZoom(minZoom: Int) {
        this.minZoom = minZoom
    }

    override fun setOnCameraChangeListener(changeListener: ChangeListener<*>) {}

    override fun setOnMapClickListener(listener: Callback1<*>) {}

    override fun setOnMarkerClickListener(listener: Callback1<*>) {}

    override fun showErrorDialog() {
        p("YoGoogleMap", "the map service is not available")
    }
}
