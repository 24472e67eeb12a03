/*
 * Implements the app's MapApi on top of a Google Maps MapView. createMapAndLoadAsync creates the
 * view, adds it to a container, and waits for getMapAsync to supply the GoogleMap. It then applies
 * any stored zoom limits and dispatches true on onMapReady. Most members reach the map through
 * requireMap, which throws until the map is ready and again after dispose. The zoom setters and
 * getters and the lifecycle forwarding also work without a map. Markers, overlays, projections and
 * listeners wrap Google types in the app's interfaces, converting LatLng to GeoPoint and Point to
 * ScreenPoint.
 */
package yo.host.map

import app.map.MapMarker
import app.map.ScreenPoint

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import app.map.CameraPosition
import app.map.GeoBounds
import app.map.GeoPoint
import app.map.MapApi
import app.map.MapProjection
import app.map.MapUiSettings
import app.map.MarkerOptions
import app.map.VisibleRegion
import app.map.overlay.TileOverlay
import app.map.overlay.TileOverlayOptions
import callback.Callback1
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.util.concurrent.FutureTask
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.p

private const val LOG_TAG = "YoRadar::YoGoogleMap"

/**
 * Wraps the marker rather than copying it, and every call builds a new wrapper, so wrappers for
 * one marker are told apart only by getId.
 */
fun Marker.toIMarker(): MapMarker {
    return object : MapMarker {
        override fun getId(): String = this@toIMarker.id

        override fun isVisible(): Boolean = this@toIMarker.isVisible

        override fun setVisible(value: Boolean) {
            this@toIMarker.isVisible = value
        }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

/**
 * Copies the coordinates unchanged.
 */
fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(this.x, this.y)
}

/**
 * Used as both the width and the height of every Tile built from provider bytes.
 */
private const val TILE_SIZE = 256

/**
 * The radar screen's map on Google Maps: a MapView put into the container whose id
 * createMapAndLoadAsync gets; onMapReady fires with true once the map is ready, and every member
 * asked before that keeps or answers from the values set on it.
 */
class YoGoogleMap(private val activity: Activity) : MapApi {
    /**
     * Dispatches once per createMapAndLoadAsync; dispose removes all its listeners.
     */
    private val onMapReady = EventDispatcher<Any?>()
    private var mapView: MapView? = null
    private var map: GoogleMap? = null
    /**
     * Zero means unset, so zero is not applied when the map becomes ready.
     */
    private var minZoom = 0
    private var maxZoom = 0

    /**
     * Throws IllegalStateException before getMapAsync has delivered the map, and after dispose.
     */
    private fun requireMap(): GoogleMap = checkNotNull(map) { "the map is not ready" }

    /**
     * The Google options carry only the position, so the icon, alpha and title are set on the
     * marker after it is added.
     */
    private fun Marker.withIcon(options: MarkerOptions, icon: BitmapDescriptor): Marker = this.also {
        it.setIcon(icon)
        it.alpha = options.alpha
        it.title = options.title
    }

    private fun addMarker(options: MarkerOptions, icon: BitmapDescriptor): MapMarker {
        val p = options.position
        val googleOptions = com.google.android.gms.maps.model.MarkerOptions().position(LatLng(p.latitude, p.longitude))
        return requireMap().addMarker(googleOptions).withIcon(options, icon).toIMarker()
    }

    override fun addMarkerFromBitmap(options: MarkerOptions): MapMarker =
        addMarker(options, BitmapDescriptorFactory.fromBitmap(options.icon as Bitmap))

    override fun addMarkerFromResource(options: MarkerOptions): MapMarker =
        addMarker(options, BitmapDescriptorFactory.fromResource(options.iconResId))

    /** A source that must work on the main thread is asked there; the map waits for its tile. */
    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions): TileOverlay {
        val source = tileOverlayOptions.provider
        val provider = TileProvider { x, y, zoom ->
            val bytes = if (tileOverlayOptions.workInMainThread && Looper.myLooper() != Looper.getMainLooper()) {
                val task = FutureTask { source.getTile(x, y, zoom) }
                Handler(Looper.getMainLooper()).post(task)
                // An exception thrown by the source comes back here wrapped in an
                // ExecutionException.
                task.get()
            } else {
                source.getTile(x, y, zoom)
            }
            bytes?.let { Tile(TILE_SIZE, TILE_SIZE, it) } // none yet: the map asks again
        }
        val overlay = requireMap().addTileOverlay(
            com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(provider)
                .transparency(tileOverlayOptions.transparency).visible(tileOverlayOptions.visible)
        )
        // Each member forwards straight to the Google overlay.
        return object : TileOverlay {
            override fun isVisible(): Boolean = overlay.isVisible

            override fun setVisible(value: Boolean) {
                overlay.isVisible = value
            }

            override fun clearTileCache() = overlay.clearTileCache()

            override fun remove() = overlay.remove()
        }
    }

    /** [type] is the id of the activity's view that holds the map. */
    override fun createMapAndLoadAsync(type: Int) {
        val view = MapView(activity)
        mapView = view
        // Passing null means no saved map state is restored.
        view.onCreate(null)
        // The id must name a ViewGroup in the activity's current layout.
        activity.findViewById<ViewGroup>(type).addView(view)
        view.getMapAsync { googleMap ->
            map = googleMap
            // Applies limits that were set before the map was ready; zero values are skipped.
            if (minZoom != 0) googleMap.setMinZoomPreference(minZoom.toFloat())
            if (maxZoom != 0) googleMap.setMaxZoomPreference(maxZoom.toFloat())
            onMapReady.dispatch(true)
        }
    }

    override fun dispose() {
        onMapReady.removeAll()
        // Listeners are cleared only if the map was ready; after this requireMap throws again.
        map?.setOnCameraIdleListener(null)
        map?.setOnMapClickListener(null)
        map?.setOnMarkerClickListener(null)
        mapView?.onDestroy()
        mapView = null
        map = null
    }

    /** The map itself blends each overlay's tiles by its transparency. */
    override fun getApplyTransparencyToTiles(): Boolean = true

    override fun getCameraPosition(): CameraPosition {
        val camera = requireMap().cameraPosition
        return CameraPosition(GeoPoint(camera.target.latitude, camera.target.longitude), camera.zoom)
    }

    /**
     * Each call reads requireMap afresh, so a projection taken before the map is ready works once
     * it is.
     */
    override fun getMapProjection(): MapProjection = object : MapProjection {
        override fun fromScreenLocation(point: ScreenPoint): GeoPoint =
            requireMap().projection.fromScreenLocation(point.toPoint()).toGeoPoint()

        override fun toScreenLocation(point: GeoPoint): ScreenPoint =
            requireMap().projection.toScreenLocation(LatLng(point.latitude, point.longitude)).toScreenPoint()
    }

    /**
     * Returns the stored value, even before the map is ready.
     */
    override fun getMaxZoom(): Int = maxZoom

    override fun getMinZoom(): Int = minZoom

    override fun getOnMapReady(): EventDispatcher<*> = onMapReady

    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    override fun getUISettings(): MapUiSettings = object : MapUiSettings {
        override fun setRotateGesturesEnabled(enabled: Boolean) {
            requireMap().uiSettings.isRotateGesturesEnabled = enabled
        }

        override fun setZoomControlsEnabled(enabled: Boolean) {
            requireMap().uiSettings.isZoomControlsEnabled = enabled
        }
    }

    override fun getVisibleRegion(): VisibleRegion {
        val region = requireMap().projection.visibleRegion
        val bounds = GeoBounds(region.latLngBounds.southwest.toGeoPoint(), region.latLngBounds.northeast.toGeoPoint())
        // The corners are passed in the order farRight, nearRight, nearLeft, farLeft.
        return VisibleRegion(bounds, region.farRight.toGeoPoint(), region.nearRight.toGeoPoint(),
            region.nearLeft.toGeoPoint(), region.farLeft.toGeoPoint())
    }

    /** Google Maps asks no tiles of a hidden overlay. */
    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = false

    /** The map SDK here is the stubs/ stand-in, which needs no Play services. */
    override fun isMapServiceAvailable(): Boolean = true

    override fun loadStyle(id: Int) {
        // The id names a raw resource holding map style JSON.
        requireMap().setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, id))
    }

    override fun moveCamera(point: GeoPoint, zoom: Float, animate: Boolean) {
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), zoom)
        // Animates only when asked to; otherwise the camera jumps.
        if (animate) requireMap().animateCamera(update) else requireMap().moveCamera(update)
    }

    /**
     * An integer zoom never animates.
     */
    override fun moveCamera(point: GeoPoint, zoom: Int) = moveCamera(point, zoom.toFloat(), false)

    override fun onStart() {
        // Starts the view and then resumes it; onStop reverses this, pausing and then stopping.
        // Both do nothing before createMapAndLoadAsync or after dispose.
        mapView?.onStart()
        mapView?.onResume()
    }

    override fun onStop() {
        mapView?.onPause()
        mapView?.onStop()
    }

    override fun setMaxZoom(maxZoom: Int) {
        // Always stored; applied now if the map is ready, otherwise when it becomes ready, unless
        // the value is zero.
        this.maxZoom = maxZoom
        map?.setMaxZoomPreference(maxZoom.toFloat())
    }

    override fun setMinZoom(minZoom: Int) {
        this.minZoom = minZoom
        map?.setMinZoomPreference(minZoom.toFloat())
    }

    /** The listener hears the camera where it comes to rest; null stops it. */
    @Suppress("UNCHECKED_CAST")
    override fun setOnCameraChangeListener(changeListener: ChangeListener<*>?) {
        // The unchecked cast assumes the listener takes a CameraPosition; each idle reads the
        // position again through getCameraPosition.
        val listener = changeListener as ChangeListener<CameraPosition>?
        requireMap().setOnCameraIdleListener(listener?.let { GoogleMap.OnCameraIdleListener { it.onEvent(getCameraPosition()) } })
    }

    @Suppress("UNCHECKED_CAST")
    override fun setOnMapClickListener(listener: Callback1<*>?) {
        // A null callback clears the click listener.
        val callback = listener as Callback1<GeoPoint>?
        requireMap().setOnMapClickListener(callback?.let { GoogleMap.OnMapClickListener { latLng -> it(latLng.toGeoPoint()) } })
    }

    /** The map still shows the marker's info window after the listener has heard the marker. */
    @Suppress("UNCHECKED_CAST")
    override fun setOnMarkerClickListener(listener: Callback1<*>?) {
        val callback = listener as Callback1<MapMarker>?
        requireMap().setOnMarkerClickListener(callback?.let { GoogleMap.OnMarkerClickListener { marker -> it(marker.toIMarker()); false } })
    }

    override fun showErrorDialog() {
        // The result code is logged and used to choose the dialog; getErrorDialog can return null
        // for codes that have no dialog, and then nothing is shown.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        p(LOG_TAG, "the map service is not available: $code")
        GoogleApiAvailability.getInstance().getErrorDialog(activity, code, ERROR_DIALOG_REQUEST)?.show()
    }
}

private fun LatLng.toGeoPoint(): GeoPoint = GeoPoint(latitude, longitude)

/** The error dialog's request code: nothing reads its result. */
private const val ERROR_DIALOG_REQUEST = 0
