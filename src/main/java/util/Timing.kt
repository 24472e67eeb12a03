package util

import app.util.AdsState

/** The app's time scale (1: real time; waits and animations stretch by it), as the promo scenes read it. */
object Timing {
    val timeScale: Float
        get() = AdsState.timeScale
}
