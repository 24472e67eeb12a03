/*
 * Builds StateRequests that each fetch one radar tile. createRequest first makes sure the app is
 * initialized. It then formats the frame time with a trailing "Z", builds a new FrameParams from
 * the caller's, and wraps them in a private request. That request's load asks the RadarProvider
 * for tile data and may decode it. Under debug settings it may blank the data. It then records
 * success and notifies its dispatcher.
 */
package forecast

import app.radar.frames.FrameParams
import app.radar.frames.FrameSource
import app.state.StateRequest
import app.util.AdsState
import codec.Unpacker
import kotlin.random.Random
import net.bridatro.RadarProvider
import app.init.AppInitializer
import time.TimeUtils

class ForecastRequestFactory(
    private val forecaClient: RadarProvider,
    private val useCache: Boolean
) {

    private class ForecastRequestFactoryRequest(
        private val params: FrameParams,
        private val factory: ForecastRequestFactory,
        private val source: FrameSource,
        private val time: String
    ): StateRequest(params) {

        private var reloaded = false

        private fun isRandomlyDropped(): Boolean {
            // nextInt(100) gives 0..99, and 0..29 count as dropped, a 30% chance.
            return Random.nextInt(100) < 30
        }

        override fun load() {
            var data = factory.forecaClient.getTileData(
                x = params.x,
                y = params.y,
                zoom = params.zoom,
                layer = source.layer,
                time = time
            )
            // Only non-empty data is decoded, and null or empty data passes through unchanged.
            if(factory.useCache && data != null && data.isNotEmpty()) {
                data = Unpacker.decode(data)
            }
            // In debug mode a reloaded request loses its data about 30% of the time.
            if(AdsState.debugEnabled && reloaded && isRandomlyDropped()) {
                data = null
            }
            // skipCache is read at load time, so setting it affects every request of this factory
            // that has not loaded yet.
            if(AdsState.debugEnabled && factory.skipCache) {
                data = null
            }
            this.data = data
            // Empty data counts as a failure, just as null does.
            setSuccess(data != null && data.isNotEmpty())
            isActive = true
            // Notifies last, after data, success and isActive are set, so whoever is notified sees
            // the final state.
            dispatcher.notifyDone()
        }
    }

    @JvmField
    var skipCache = false

    fun createRequest(params: FrameParams): StateRequest {
        AppInitializer.ensureInitialized()

        val time = TimeUtils.formatTime(params.time) + "Z"

        val source = params.source

        // The request holds its own FrameParams instance, not the caller's.
        val params2 = FrameParams(params)

        return ForecastRequestFactoryRequest(
            params = params2,
            factory = this,
            source = source,
            time = time
        )
    }
}
