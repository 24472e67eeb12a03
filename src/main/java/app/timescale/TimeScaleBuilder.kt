package app.timescale

/**
 * Builds the bar's [TimeScale] from its cell count and start hour: the whole hours from the start
 * hour to the end of the day are shared over the cells after the first (at least one hour a
 * cell), so that the cells step through the rest of the day; a live bar past the anchor hour
 * steps from the anchor instead (README).
 */
class TimeScaleBuilder {
    private var count = 0
    private var startHour = 0
    private var live = true

    /** The hour the bar's current cell counts from (TimeBarWidget.getStartHour). */
    @JvmField
    var anchorHour = 0

    fun setCount(value: Int) {
        count = value
    }

    fun setStartHour(value: Int) {
        startHour = value
    }

    fun setLive(value: Boolean) {
        live = value
    }

    fun build(): TimeScale {
        if (live && startHour > anchorHour && count > 1) {
            // After the anchor the cells step from it to 24, as the bar counts its current cell
            // ((hour - anchor) / step): the step keeps that index within the cells, and cells
            // that would pass 24 are left out.
            val span = 24 - anchorHour
            val step = maxOf(span / (count - 1), (span + count - 1) / count)
            return TimeScale(minOf(count, span / step + 1), anchorHour + step, step)
        }
        val step = if (count > 1) maxOf(1, (24 - startHour) / (count - 1)) else 24
        val first = if (live) startHour + step else 0
        return TimeScale(count, first, step)
    }
}
