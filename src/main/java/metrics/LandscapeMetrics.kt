package metrics

/** A landscape's measures, as its context holds them (`LandscapeContext.metrics`). */
class LandscapeMetrics {
    private val spine = SpineMetrics()

    fun getSpine(): SpineMetrics = spine
}
