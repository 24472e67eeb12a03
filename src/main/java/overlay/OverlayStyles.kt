package overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

/**
 * The radar overlay's own tile images (PNG, one map tile): the loading tile, a light grey veil,
 * and the error tile, a light red one (a touch on it retries). No tile art is in the project, so
 * each is one plain colour.
 */
object OverlayStyles {
    private const val TILE_SIZE = 256

    fun create(context: Context, isError: Boolean): ByteArray =
        encode(if (isError) Color.argb(64, 255, 64, 64) else Color.argb(48, 128, 128, 128), false)

    /** A clear tile with its edge drawn: the debug grid. */
    fun outlinedTile(): ByteArray = encode(Color.TRANSPARENT, true)

    private fun encode(color: Int, outlined: Boolean): ByteArray {
        val bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        if (outlined) {
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.color = Color.MAGENTA
            Canvas(bitmap).drawRect(0f, 0f, TILE_SIZE - 1f, TILE_SIZE - 1f, paint)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
