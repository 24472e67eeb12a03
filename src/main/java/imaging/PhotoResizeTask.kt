package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bitmap.BitmapHelper
import graphics.mask.StreamSource
import rs.core.task.ReloadTask
import threading.ThreadPool
import java.io.IOException

/**
 * Scales a photo down so that its longer side is at most [maxSize] pixels (a smaller photo keeps
 * its size) and encodes it as PNG, as the project's bitmaps are encoded (BitmapHelper.compressToPng).
 */
class PhotoResizeTask(private val source: StreamSource, private val maxSize: Int) : ReloadTask(ThreadPool.background) {
    @Volatile
    private var bytes: ByteArray? = null

    /** The encoded photo; null until done, or when the source could not be decoded. */
    fun getBytes(): ByteArray? = bytes

    override fun doRun() {
        val bitmap = try {
            source.openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } ?: return
        val longer = maxOf(bitmap.width, bitmap.height)
        val scaled = if (longer <= maxSize) bitmap else {
            val scale = maxSize.toFloat() / longer
            Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale), Math.round(bitmap.height * scale), true)
        }
        bytes = BitmapHelper.compressToPng(scaled)
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
    }
}
