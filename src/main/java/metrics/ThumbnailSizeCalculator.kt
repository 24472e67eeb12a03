package metrics

import android.content.Context
import app.thumbnail.DimenResources
import kotlin.math.roundToInt

/**
 * The side of a landscape thumbnail cell in dp (NewLandscapeFragment). How it would follow the
 * screen is shown nowhere (README), so it is the thumbnail frame the thumbnail loader draws.
 */
object ThumbnailSizeCalculator {
    @JvmStatic
    fun calculate(context: Context): Int {
        val resources = context.resources
        return (resources.getDimension(DimenResources.thumbnailFrameSize) / resources.displayMetrics.density).roundToInt()
    }
}
