package yo.lib.mp.model.ad

/**
 * How a rewarded video ended. Its callers read ids 2, 5 and 6 as "no reward" and build id 1 for a
 * granted reward; what the other ids mean is shown nowhere. With no ad SDK (README) no video
 * plays, so only the code's own id 1 is ever built.
 */
class RewardedVideoResult(val id: Int) {
    /** True for the granted reward (id 1), the one result the code builds itself. */
    fun wasAdWatched(): Boolean = id == 1
}
