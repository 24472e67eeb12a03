package gradient

import app.color.ColorUtil
import app.color.ColorWithAlpha

object GradientUtil {
    /**
     * Returns linear color data for the value of range parameter.
     *
     * @param gradientColors an array of gradientColors defining linear colors. gradientColors must be sorted from 0 to 0xff.
     * @param ratio          the linear ratio.
     * @param cpaDest        the linear color destination.
     * @return linear color data for the value of range parameter or null if gradientColors is null or empty.
     */
    @JvmStatic
    fun getLinearAlphaColor(
        gradientColors: ArrayList<ColorStop>?,
        /*[0, 0xff]*/
        ratio:Float,
        cpaDest: ColorWithAlpha?
    ): ColorWithAlpha? {
       var ratio = ratio
        // A null cpaDest gets a new object; otherwise cpaDest is overwritten and returned.
        val cpa = cpaDest ?: ColorWithAlpha()
        if (gradientColors == null) {
            rs.core.severe("GradientUtil.getLinearAlphaColor(), cpa==null")
            return null
        }
        // An out-of-range ratio is logged and clamped to [0, 0xff] rather than rejected.
        if (ratio < 0 || ratio > 0xff) {
            rs.core.severe("GradientUtil.getLinearValue(), ratio is out of range, ratio=$ratio")
            if (ratio < 0) {
                ratio = 0f
            }
            if (ratio > 0xff) {
                ratio = 0xff.toFloat()
            }
        }
        if (gradientColors.size == 0) {
            rs.core.severe("GradientUtil.getLinearAlphaColor(), cpa.size=0")
            return null
        }
        var p1: ColorStop = gradientColors[0]
        // Below the first stop, the first stop's color is returned. A ratio equal to it falls
        // through to interpolation.
        if (ratio < p1.ratio) {
            cpa.color = gradientColors[0].color
            cpa.alpha = gradientColors[0].alpha
            return cpa
        }
        if (gradientColors.size == 1) {
            cpa.color = gradientColors[0].color
            cpa.alpha = gradientColors[0].alpha
            return cpa
        }
        var p2: ColorStop? = null
        // Finds the first stop at or above ratio; p1 ends as the stop before it. This relies on
        // ascending ratios.
        for (i in 1 until gradientColors.size) {
            val candidate = gradientColors[i]
            if (candidate.ratio >= ratio) {
                p2 = candidate
                break
            }
            p1 = candidate
        }
        // A ratio above the last stop yields null, not the last color.
        if (p2 == null) {
            rs.core.severe("GradientUtil.getLinearAlphaColor(), p2=0")
            return null
        }
        // p1.ratio 0, p2.ratio 100 and ratio 25 give z = 0.25.
        val z = (ratio - p1.ratio) / (p2.ratio - p1.ratio)
        cpa.color = ColorUtil.interpolate(p1.color, p2.color, z)
        cpa.alpha = p1.alpha + (p2.alpha - p1.alpha) * z
        return cpa
    }
}
