/*
 * Picks power-of-two decode sample factors from an image's size, as read by the native image
 * codec, and returns 1 when the codec cannot read the header.
 */
package photo

import app.geometry.BezierMath
import app.util.MathUtil
import spine.bridge.SpineNativeProvider

object SampleSizeCalculator {
    fun calculateSampleSize(photoByteArray: ByteArray): Int {
        val basicInfo = IntArray(3)
        val success =
            SpineNativeProvider.getNative().getImageCodec()
                .getBasicInfo(photoByteArray, basicInfo)
        if (!success) {
            return 1
        }
        val screenWidth = 1920
        val screenHeight = 1080
        // Only the width is used, against the larger of the fixed 1920x1080 sizes: a photo 4000 px
        // wide gives floor(4000/1920) = 2 before the power-of-two step and the cap at 16.
        val maxSize = Math.max(screenWidth, screenHeight)
        val xSampleSize = Math.floor((basicInfo[0].toFloat() / maxSize).toDouble())
        var sampleFactor = BezierMath.floorPowerOfTwo(xSampleSize.toInt())
        sampleFactor = Math.min(sampleFactor, 16)
        return sampleFactor
    }

    fun calculateSampleSizeForMinimum(
        photoByteArray: ByteArray,
        minimumWidth: Int,
        minimumHeight: Int,
    ): Int {
        val basicInfo = intArrayOf(0, 0, 0)
        val success =
            SpineNativeProvider.getNative().getImageCodec()
                .getBasicInfo(photoByteArray, basicInfo)
        if (!success) {
            return 1
        }
        // Images smaller than the minimum in either dimension are not downsampled.
        if (basicInfo[1] < minimumHeight || basicInfo[0] < minimumWidth) {
            return 1
        }
        // Example: width 3000 with minimumWidth 1000 gives 3.0, rounded up to 3 before
        // nextPowerOfTwo.
        val xSampleSize = basicInfo[0] / minimumWidth.toFloat()
        val factorRoundUp = BezierMath.nextPowerOfTwo(MathUtil.ceilToInt(xSampleSize), false)
        return factorRoundUp
    }
}
