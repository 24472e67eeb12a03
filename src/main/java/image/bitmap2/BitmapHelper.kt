package image.bitmap2

import android.app.WallpaperColors
import android.graphics.Bitmap
import android.os.Build
import app.util.Clock
import rs.core.log
import rs.lib.mp.pixi.Texture
import java.nio.ByteBuffer

object BitmapHelper {
    /**
     * Extracts dominant colors from a bitmap and attaches them to the provided texture.
     *
     * This method uses Android's WallpaperColors API to extract dominant colors from the bitmap.
     * For devices running below API level 27, the method will set null colors to the texture.
     *
     * @param bitmap The source bitmap to extract colors from
     * @param texture The texture that will receive the extracted colors.
     */
    fun extractWallpaperColorsToTexture(bitmap: PixelBitmap, texture: Texture) {
        log("RsBitmapHelper.extractAndroidWallpaperColorsToTexture()")
        val t = Clock.now()

        // WallpaperColors.fromBitmap requires API 27, so older devices get null colors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            texture.getWallpaperColorsHolder().setColors(null)
            return
        }

        val androidBitmap = toAndroidBitmap(bitmap)
        if (androidBitmap == null) {
            texture.getWallpaperColorsHolder().setColors(null)
            return
        }

        texture.getWallpaperColorsHolder().setColors(
            @Suppress("NewApi")
            WallpaperColors.fromBitmap(androidBitmap)
        )

        // The temporary bitmap is recycled once colors are read, because the texture keeps only
        // the colors.
        androidBitmap.recycle()

        log("wallpaperColors extracted ms=${Clock.now() - t}")
    }

    fun toAndroidBitmap(bitmap: PixelBitmap): Bitmap? {
        // Only 4-channel data matches the ARGB_8888 layout, which uses 4 bytes per pixel.
        if (bitmap.isEmpty() || bitmap.channels != 4) {
            return null
        }
        val byteBuffer = ByteBuffer.wrap(checkNotNull(bitmap.data))
        val androidBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        // copyPixelsFromBuffer copies raw bytes with no conversion, so data must hold
        // width*height*4 bytes in the bitmap's native order.
        androidBitmap.copyPixelsFromBuffer(byteBuffer)
        return androidBitmap
    }
}
