package generator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

/**
 * Makes the debug grid's map tiles (tiles.TileProvider): a clear 256 px PNG with its edge drawn and
 * its column, row and zoom written in it.
 */
object TileGenerator {
    private const val SIZE = 256

    fun createTile(x: Int, y: Int, z: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = Color.MAGENTA
        paint.style = Paint.Style.STROKE
        canvas.drawRect(0f, 0f, SIZE - 1f, SIZE - 1f, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = 24f
        canvas.drawText("$x, $y, $z", 8f, 32f, paint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
