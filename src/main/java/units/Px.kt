package units

import android.content.res.Resources
import kotlin.math.roundToInt

/** This many dp, in pixels of the device's display. */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
