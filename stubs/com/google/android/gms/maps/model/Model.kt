// Stand-in for the map SDK's model classes (play-services-maps), whose map can't run here (it needs
// Play services): places, the camera, markers and tile overlays, with only the members that the
// radar's map adapter (yo.host.map.YoGoogleMap) calls. The map itself is com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/** A place on the earth, latitude and longitude in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** The box between two corners; [southwest]'s longitude is past [northeast]'s where it crosses 180. */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

/** The four corners of the view ("near" at its bottom) and the box around them. */
class VisibleRegion(val nearLeft: LatLng, val nearRight: LatLng, val farLeft: LatLng, val farRight: LatLng, val latLngBounds: LatLngBounds)

/** Where the camera looks: the point at the view's centre and the zoom (the world is 256 * 2^zoom px wide). */
class CameraPosition(val target: LatLng, val zoom: Float)

/** A marker's image: a bitmap, or a drawable resource. */
class BitmapDescriptor internal constructor(internal val bitmap: Bitmap?, internal val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(null, resourceId)
}

/** The style JSON of a raw resource; this map draws no base map, so it keeps the style only. */
class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set

    fun position(value: LatLng): MarkerOptions = apply { position = value }
}

/** A marker on the map: drawn at its place while visible (its image's bottom centre on the place). */
class Marker internal constructor(val id: String, val position: LatLng, private val map: GoogleMap) {
    internal var icon: BitmapDescriptor? = null
    var alpha = 1f
        set(value) { field = value; map.redraw() }
    var title: String? = null
        set(value) { field = value; map.redraw() }
    var isVisible = true
        set(value) { field = value; map.redraw() }

    /** Its title shows above it (the info window), once asked for. */
    internal var isInfoWindowShown = false

    fun setIcon(value: BitmapDescriptor?) {
        icon = value
        map.redraw()
    }

    fun showInfoWindow() {
        isInfoWindowShown = true
        map.redraw()
    }
}

/** A tile's image: [data] is its encoded bytes (PNG, JPEG, ...), [width] by [height] px. */
class Tile(val width: Int, val height: Int, val data: ByteArray?)

/**
 * Gives the map the tiles of an overlay: x grows eastward from 180 W, y southward from the north, at
 * zoom z the world is 2^z by 2^z tiles. Null is no tile yet: the map asks again a little later.
 */
fun interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?
}

class TileOverlayOptions {
    var tileProvider: TileProvider? = null
        private set
    var transparency = 0f
        private set
    var isVisible = true
        private set

    fun tileProvider(value: TileProvider): TileOverlayOptions = apply { tileProvider = value }

    /** 0 is opaque, 1 invisible. */
    fun transparency(value: Float): TileOverlayOptions = apply { transparency = value }

    fun visible(value: Boolean): TileOverlayOptions = apply { isVisible = value }
}

/**
 * A layer of tiles over the map. It keeps each tile its provider gave, by "zoom/x/y", until
 * [clearTileCache]; while visible the map asks the provider for the tiles of the view that it lacks.
 */
class TileOverlay internal constructor(internal val provider: TileProvider, internal val transparency: Float, visible: Boolean,
                                       private val map: GoogleMap) {
    /** The image of each tile the provider gave (null where it gave none that decodes). */
    internal val tiles = HashMap<String, Bitmap?>()
    var isVisible = visible
        set(value) { field = value; map.refresh() }

    fun clearTileCache() {
        tiles.clear()
        map.refresh()
    }

    fun remove() {
        tiles.clear()
        map.removeTileOverlay(this)
    }
}
