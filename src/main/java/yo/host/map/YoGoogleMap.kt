package yo.host.map

import T2.MapMarker
import T2.ScreenPoint

import android.graphics.Point

import com.google.android.gms.maps.model.Marker

private const val LOG_TAG = "YoRadar::YoGoogleMap"

/**
 * Each member reads or writes the Google Maps marker directly, so visibility changes show on the
 * map at once.
 */
fun Marker.toIMarker(): T2.MapMarker {
    return object : T2.MapMarker {
        override val id: String
            get() = this@toIMarker.id

        override var isVisible: Boolean
            get() = this@toIMarker.isVisible
            set(value) {
                this@toIMarker.isVisible = value
            }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

/**
 * Coordinates carry over unchanged in both directions.
 */
fun T2.ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

fun Point.toScreenPoint(): T2.ScreenPoint {
    return T2.ScreenPoint(this.x, this.y)
}

private const val TILE_SIZE = 256
