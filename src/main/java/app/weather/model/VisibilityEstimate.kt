/*
 * Picks a visibility for one reading. It tries, in order, an interpolated estimate, the reported
 * visibility and a guess from the sky, and falls back to unlimited. sky must be assigned before
 * update runs, and interpolate calls update unless both ends are unlimited. Once interpolate has
 * set the estimate, update keeps copying it until reset clears it.
 */
package app.weather.model

import math.range.NumericRangeBase

class VisibilityEstimate: Visibility() {
  // reported visibility value, may be not provided
  var reportedVisibility: Visibility = Visibility()

  lateinit var sky: Sky
  private var estimate: Visibility

  init {
    reportedVisibility.reset()
    status = "notProvided"
    estimate = Visibility()
    estimate.reset()
  }

  // estimate distance from precipitation, mist and clouds
  private fun computeVisibility(): Float {
    // A sky with any status yields NaN, which update turns into unlimited visibility.
    if (sky.status != null) return Float.NaN

    val prec = visibilityFromPrecipitation()
    if (!prec.isNaN()) return prec

    val fog = visibilityFromFog()
    if (!fog.isNaN()) return fog

    return when (sky.clouds.textValue()) {
      "mostlyCloudy" -> 4500f
      "overcast" -> 8000f
      else -> Float.NaN
    }
  }

  private fun visibilityFromFog(): Float {
    val m = sky.mist.type ?: return Float.NaN
    return if ("fog" == m) 500f else 2000f
  }

  private fun visibilityFromPrecipitation(): Float {
    val p = sky.precipitation
    val parameter = p.mode
    if ("no" == parameter || parameter == null)
      return Float.NaN

    // Heavy gives 1000 for every mode; an unknown intensity gives NaN, so fog and clouds are tried
    // next.
    return when (p.intensity) {
      "heavy" -> when (parameter) {
        "rain" -> 1000f
        "snow" -> 1000f
        "snowAndRain" -> 1000f
        else -> 1000f
      }
      "regular" -> 4000f
      "light" -> 8000f
      else -> Float.NaN
    }
  }

  override
  fun reset() {
    super.reset()
    reportedVisibility.reset()
    estimate.reset()
  }

  // interpolate distance towards n2, unlimited visibility counts as 50000
  fun interpolate(n2: VisibilityEstimate, fraction: Float) {
    val i1Distance = getDistance()
    val i2Distance = n2.getDistance()

    // When both ends are unlimited, only the estimate is marked and update is not called.
    if (getUnlimited() && n2.getUnlimited()) {
      estimate.setUnlimited(true)
      return
    }

    val dStart = if (getUnlimited()) 50000f else i1Distance
    val dEnd = if (n2.getUnlimited()) 50000f else i2Distance

    // Example: 2000 towards unlimited at fraction 0.5 gives 2000+0.5*48000=26000.
    val estimateDistance = dStart + fraction*(dEnd - dStart)

    estimate.setDistance(estimateDistance)

    update()
  }

  fun copyFrom(n: VisibilityEstimate) {
    super.copyFrom(n)
    estimate.copyFrom(n.estimate)
    reportedVisibility.copyFrom(n.reportedVisibility)
  }

  // take the interpolated estimate, else the reported distance, else the computed one (see computeVisibility)
  fun update() {
    if (estimate.isProvided()) {
      // estimate is a plain Visibility, so the Visibility overload of copyFrom runs.
      copyFrom(estimate)
      return
    }

    if (reportedVisibility.isProvided()) {
      // visibility for mostlyCloudy clouds != unlimited
      if ("mostlyCloudy" == sky.clouds.textValue()) {
        val d = reportedVisibility.getDistance()
        // A reported 3000 becomes 4500, 6000 stays, and a NaN distance such as unlimited becomes
        // 4500.
        setDistance(if (d.isNaN()) 4500f else d.coerceAtLeast(4500f))
        return
      }
      copyFrom(reportedVisibility)
      return
    }

    val computed = computeVisibility()
    if (computed.isNaN()) {
      setUnlimited(true)
      return
    }

    setDistance(computed)
  }
}
