package app.bitmap2

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import debug.Assert
import report.ErrorReporter
import rs.core.log
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ScreenCapture {

    @JvmStatic
    fun captureRegion(x: Int, y: Int, width: Int, height: Int): Bitmap {
        // Read the pixels:
        val pixelBuffer = ByteBuffer.allocate(width * height * 4)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // GL rows start at the bottom, so the rows are flipped before building the bitmap.
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)

        // flip pixelBuffer’s data
        flipVertically(pixelBuffer, width, height)

        // build the bitmap from the byte buffer
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixelBuffer)
        pixelBuffer.clear()
        return bitmap
    }

    private fun flipVertically(buf: ByteBuffer, width: Int, height: Int) {
        // Bytes per row, not pixels: width times 4.
        val numOfPixelsPerLine = width * 4 /* RGBA = 4 byte */
        val tempBuf = ByteArray(numOfPixelsPerLine)
        // Only the top half is iterated; each pass swaps a row with its mirror row.
        for (y in 0 until height / 2) {
            buf.get(tempBuf) // Copy current line into temporary buffer
            System.arraycopy(
                    buf.array(), buf.limit() - buf.position(),
                    buf.array(), buf.position() - numOfPixelsPerLine,
                    numOfPixelsPerLine
            ) // Copy the line which is referred to by "y" into the current line of the buffer
            System.arraycopy(
                    tempBuf, 0,
                    buf.array(), buf.limit() - buf.position(),
                    numOfPixelsPerLine
            ) // Copy the line in the temporary buffer into the line referred to by "y"
        }
        // Resets position so copyPixelsFromBuffer reads from the start.
        buf.rewind()
    }

    @JvmStatic
    fun rotateBitmap(bmp: Bitmap, rotation: Int): Bitmap? {
        return if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            var result = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, false)
            log("rotateBitmap(), before recycle(), availableMb=${Assert.availableMemoryMb()}, width=${bmp.width}, height=${bmp.height}")
            // createBitmap may return the same instance, which must not be recycled.
            if (result != bmp) {
                bmp.recycle()
            }
            log("rotateBitmap(), after recycle(), availableMb=${Assert.availableMemoryMb()}")
            // A recycled result is reported and null is returned instead of an unusable bitmap.
            if (result.isRecycled) {
                ErrorReporter.report(IllegalStateException("rotateBitmap: result is recycled!"))
                result = null
            }
            result
        } else {
            // No rotation returns the input bitmap itself, not a copy.
            bmp
        }
    }
}
