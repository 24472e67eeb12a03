/*
 * Derives a tile size in pixels from the real screen size and two dimension resources, then a
 * column count from that size; getColumnCount calls getTileSize, which picks a usable width and
 * passes it to calcTileSize.
 */
package app.action

import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import app.display2.DisplayUtils
import config.FeatureFlags
import app.thumbnail.DimenResources
import math.range.NumericRangeBase
import kotlin.math.floor
import kotlin.math.roundToInt

object TileSizeCalculator {
    fun getTileSize(context: Context): Int {
        val tileSpaceAround = context.getResources().getDimension(DimenResources.tileSpaceAround).roundToInt()
        val screenSize = DisplayUtils.getRealScreenSize(context)
        val shortSize = minOf(screenSize[0], screenSize[1])
        val padding = context.getResources().getDimensionPixelSize(DimenResources.screenPadding) * 2
        val shortWidth = shortSize - padding
        val longWidth = screenSize[0] - padding
        // The padded short side is used unless the flag is on and the device is in landscape; in
        // that case screenSize[0] minus the padding is used instead.
        return if (!FeatureFlags.isTileLayoutEnabled() || context.getResources()
                .getConfiguration().orientation != ORIENTATION_LANDSCAPE
        ) calcTileSize(shortWidth, tileSpaceAround) else calcTileSize(longWidth, tileSpaceAround)
    }

    // Делит ширину на дробное число колонок; при дробной части больше 0.75 добавляется ещё одна колонка.
    private fun calcTileSize(width: Int, tileSpace: Int): Int {
        val columnCounter = width.toFloat() / tileSpace.toFloat()
        val d = floor(columnCounter)
        val penalty = 0.25f
        val p1 = (columnCounter % 1.0f)
        val p2 = p1.coerceAtLeast(penalty)
        // Example: width 1000 and tileSpace 320 give 3.125 columns, and the fraction 0.125 is
        // raised to 0.25, so 1000 / 3.25 rounds to 308; with tileSpace 260 (3.846 columns) the
        // branch below gives 1000 / 4.25, which rounds to 235.
        var d1 = ((width).toFloat() / (d + p2)).roundToInt()
        if (p1 > 0.75f) {
            val p_d = d + 1f + penalty
            d1 = (width.toFloat() / p_d).roundToInt()
        }
        return d1
    }

    fun getColumnCount(context: Context): Int {
        val tileSize = getTileSize(context)
        val screenSize = DisplayUtils.getRealScreenSize(context)
        // Integer division of the unpadded short side, so any partial column is dropped.
        return minOf(screenSize[0], screenSize[1]) / tileSize
    }
}
