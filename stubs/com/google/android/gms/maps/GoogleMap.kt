// Stand-in for the map SDK (play-services-maps), whose map can't run here: it needs Play services.
// A map view with a camera over the Web Mercator world (256 px tiles; at zoom z the world is
// 256 * 2^z px wide), tile overlays whose providers it asks for the tiles that cover the view, and
// markers. There is no map data here, so it draws no base map: a plain background under the
// overlays' tiles and the markers. A drag moves the camera, a tap clicks a marker or the map.
// Only the members that the app's map adapter (yo.host.map.YoGoogleMap) calls.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

private const val TILE_SIZE = 256.0
private const val MAX_LATITUDE = 85.05112878
private const val MAX_ZOOM = 21f

/** How long the map waits before it asks again for the tiles that a provider had not yet. */
private const val TILE_RETRY_MS = 250L

/** The plain background where no tile lies (there is no base map). */
private const val BACKGROUND = 0xFFDDE3E8.toInt()

/** A place on the world's pixel plane: x from 180 W, y from the north edge. */
private class WorldPoint(val x: Double, val y: Double)

private fun worldSize(zoom: Float): Double = TILE_SIZE * 2.0.pow(zoom.toDouble())

private fun toWorld(point: LatLng, size: Double): WorldPoint {
    val lat = Math.toRadians(point.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
    return WorldPoint((point.longitude + 180.0) / 360.0 * size, (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * size)
}

private fun wrapLongitude(longitude: Double): Double = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

private fun fromWorld(x: Double, y: Double, size: Double): LatLng {
    val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y.coerceIn(0.0, size) / size))))
    return LatLng(lat, wrapLongitude(x / size * 360.0 - 180.0))
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float): CameraUpdate = CameraUpdate(target, zoom)
}

/** The gesture and control switches: this map never rotates and draws no zoom buttons, so they are kept only. */
class UiSettings {
    var isRotateGesturesEnabled = true
    var isZoomControlsEnabled = true
}

/** Screen pixels (from the view's top left) and places, for the camera when it was taken. */
class Projection internal constructor(private val width: Int, private val height: Int, camera: CameraPosition) {
    private val size = worldSize(camera.zoom)
    private val center = toWorld(camera.target, size)

    fun fromScreenLocation(point: Point): LatLng =
        fromWorld(center.x + point.x - width / 2.0, center.y + point.y - height / 2.0, size)

    /** The copy of the place nearest the centre, where the world repeats east and west. */
    fun toScreenLocation(location: LatLng): Point {
        val p = toWorld(location, size)
        val dx = ((p.x - center.x) % size + size * 1.5) % size - size / 2
        return Point((dx + width / 2.0).roundToInt(), (p.y - center.y + height / 2.0).roundToInt())
    }

    val visibleRegion: VisibleRegion
        get() {
            val farLeft = fromScreenLocation(Point(0, 0))
            val nearRight = fromScreenLocation(Point(width, height))
            return VisibleRegion(fromScreenLocation(Point(0, height)), nearRight, farLeft, fromScreenLocation(Point(width, 0)),
                LatLngBounds(LatLng(nearRight.latitude, farLeft.longitude), LatLng(farLeft.latitude, nearRight.longitude)))
        }
}

/** The map of a [MapView]: its camera, overlays, markers and listeners. */
class GoogleMap internal constructor(private val view: MapView) {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    /** True: the listener has handled the click, and the marker's info window is not shown. */
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    val uiSettings = UiSettings()
    val projection: Projection get() = Projection(view.width, view.height, cameraPosition)
    internal val overlays = ArrayList<TileOverlay>()
    internal val markers = ArrayList<Marker>()
    private var minZoom = 0f
    private var maxZoom = MAX_ZOOM
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapStyle: MapStyleOptions? = null

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom
        moveTo(cameraPosition.target, cameraPosition.zoom)
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom
        moveTo(cameraPosition.target, cameraPosition.zoom)
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** Kept only: no base map is drawn for a style to change. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyle = style
        return true
    }

    fun moveCamera(update: CameraUpdate) = moveTo(update.target, update.zoom)

    /** This map moves at once: an animated move ends where the plain one does. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker =
        Marker("m${markers.size}", options.position, this).also { markers.add(it); redraw() }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay =
        TileOverlay(checkNotNull(options.tileProvider), options.transparency, options.isVisible, this).also { overlays.add(it); refresh() }

    /** The camera goes to [target] at [zoom] (within the zoom preferences); [settled], it has come to rest. */
    internal fun moveTo(target: LatLng, zoom: Float, settled: Boolean = true) {
        val latitude = target.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        cameraPosition = CameraPosition(LatLng(latitude, wrapLongitude(target.longitude)), zoom.coerceIn(minZoom, maxZoom))
        refresh()
        if (settled) settle()
    }

    /** The camera has come to rest: its listener hears so once the current call is over. */
    internal fun settle() {
        view.mainHandler.post { cameraIdleListener?.onCameraIdle() }
    }

    internal fun moveBy(dx: Float, dy: Float) {
        val target = projection.fromScreenLocation(Point((view.width / 2f + dx).roundToInt(), (view.height / 2f + dy).roundToInt()))
        moveTo(target, cameraPosition.zoom, false)
    }

    /** A tap: on a marker its listener hears it (and its info window shows unless the listener took it), else the map's. */
    internal fun click(x: Int, y: Int) {
        val marker = markers.lastOrNull { it.isVisible && view.markerBounds(it)?.contains(x, y) == true }
        if (marker == null) {
            mapClickListener?.onMapClick(projection.fromScreenLocation(Point(x, y)))
        } else if (markerClickListener?.onMarkerClick(marker) != true) {
            marker.showInfoWindow()
        }
    }

    internal fun removeTileOverlay(overlay: TileOverlay) {
        overlays.remove(overlay)
        redraw()
    }

    internal fun redraw() = view.invalidate()

    internal fun refresh() = view.refresh()
}

/**
 * The map's view. Its map is ready once the view has its size; while resumed it asks each visible
 * overlay's provider for the tiles that cover the view, at the camera's whole zoom, after each
 * change (camera, overlay shown, added or its cache cleared), and asks again a little later for
 * those that were not there yet.
 */
class MapView(context: Context) : View(context) {
    private val map = GoogleMap(this)
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val tilePass = Runnable { askTiles() }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * resources.displayMetrics.density; textAlign = Paint.Align.CENTER }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var resumed = false
    private var destroyed = false
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {
        resumed = true
        refresh()
    }

    fun onPause() {
        resumed = false
        mainHandler.removeCallbacks(tilePass)
    }

    fun onStop() {}

    fun onDestroy() {
        onPause()
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        map.overlays.clear()
        map.markers.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (width > 0 && height > 0) {
            mainHandler.post { if (!destroyed) callback.onMapReady(map) }
            return
        }
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                if (width == 0 || height == 0) return
                removeOnLayoutChangeListener(this)
                mainHandler.post { if (!destroyed) callback.onMapReady(map) }
            }
        })
    }

    internal fun refresh() {
        mainHandler.removeCallbacks(tilePass)
        mainHandler.post(tilePass)
        invalidate()
    }

    /** Calls [action] with each tile that covers the view: x (wrapped), y, zoom, and its left, top and edge on the view. */
    private inline fun forEachTile(action: (Int, Int, Int, Float, Float, Float) -> Unit) {
        val camera = map.cameraPosition
        val zoom = floor(camera.zoom).toInt().coerceAtLeast(0)
        val n = 1 shl zoom
        val size = worldSize(camera.zoom)
        val edge = size / n
        val center = toWorld(camera.target, size)
        val left = center.x - width / 2.0
        val top = center.y - height / 2.0
        for (x in floor(left / edge).toInt()..floor((left + width) / edge).toInt()) {
            for (y in floor(top / edge).toInt().coerceAtLeast(0)..floor((top + height) / edge).toInt().coerceAtMost(n - 1)) {
                action(Math.floorMod(x, n), y, zoom, (x * edge - left).toFloat(), (y * edge - top).toFloat(), edge.toFloat())
            }
        }
    }

    private fun askTiles() {
        if (!resumed || destroyed || width == 0 || height == 0) return
        var missing = false
        for (overlay in map.overlays.toList()) {
            if (!overlay.isVisible) continue
            forEachTile { x, y, zoom, _, _, _ ->
                val key = "$zoom/$x/$y"
                if (!overlay.tiles.containsKey(key)) {
                    val tile = overlay.provider.getTile(x, y, zoom)
                    if (tile == null) missing = true else overlay.tiles[key] = tile.data?.let { decode(it) }
                }
            }
        }
        if (missing) mainHandler.postDelayed(tilePass, TILE_RETRY_MS)
        invalidate()
    }

    private fun decode(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)

    private fun markerIcon(marker: Marker): Drawable? {
        val icon = marker.icon ?: return null
        return icon.bitmap?.let { BitmapDrawable(resources, it) } ?: context.getDrawable(icon.resourceId)
    }

    /** Where the marker's image lies: its bottom centre on the marker's place. */
    internal fun markerBounds(marker: Marker, icon: Drawable? = markerIcon(marker)): Rect? {
        icon ?: return null
        val p = map.projection.toScreenLocation(marker.position)
        return Rect(p.x - icon.intrinsicWidth / 2, p.y - icon.intrinsicHeight, p.x + icon.intrinsicWidth - icon.intrinsicWidth / 2, p.y)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(BACKGROUND)
        val dst = RectF()
        for (overlay in map.overlays) {
            if (!overlay.isVisible) continue
            paint.alpha = ((1f - overlay.transparency) * 255).roundToInt()
            forEachTile { x, y, zoom, left, top, edge ->
                val bitmap = overlay.tiles["$zoom/$x/$y"]
                if (bitmap != null) {
                    dst.set(left, top, left + edge, top + edge)
                    canvas.drawBitmap(bitmap, null, dst, paint)
                }
            }
        }
        for (marker in map.markers) {
            if (!marker.isVisible) continue
            val icon = markerIcon(marker) ?: continue
            val bounds = markerBounds(marker, icon) ?: continue
            icon.bounds = bounds
            icon.alpha = (marker.alpha * 255).roundToInt()
            icon.draw(canvas)
            val title = marker.title
            if (marker.isInfoWindowShown && title != null) canvas.drawText(title, bounds.exactCenterX(), bounds.top - titlePaint.descent(), titlePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (dragged || abs(dx) + abs(dy) > touchSlop) {
                    dragged = true
                    map.moveBy(-dx, -dy)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (dragged) map.settle() else map.click(event.x.roundToInt(), event.y.roundToInt())
        }
        return true
    }
}
