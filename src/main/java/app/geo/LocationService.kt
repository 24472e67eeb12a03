package app.geo

import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2

/**
 * The device's position source. While monitoring runs, fixes arrive on [onLocation] and failures
 * on [onError]; [onRefreshRequest] asks the host to refresh. Subclasses talk to the platform in
 * the on* hooks and hand fixes to [deliver].
 */
abstract class LocationService {
    val onLocation = EventDispatcher<Location?>()
    val onError = EventDispatcher<RsError>()
    val onRefreshRequest = EventDispatcher2()
    var isMonitoring = false
        private set
    var hasHighAccuracy = false

    /** False where the platform lacks the service behind it (Play services for the fused provider). */
    var isAvailable = true
        protected set
    private var lastLocation: Location? = null

    fun startMonitoring() {
        if (isMonitoring) return
        isMonitoring = true
        onStart()
    }

    fun stopMonitoring() {
        if (!isMonitoring) return
        isMonitoring = false
        onStop()
    }

    fun pause() = onPause()

    fun resume() = onResume()

    /** A one-shot request for the current position, or null when the service makes none. */
    fun createRequest(): LocationRequest? = createSource()

    fun currentLocation(): Location? = lastLocation

    fun deliver(location: Location) {
        lastLocation = location
        onLocation.dispatch(location)
    }

    fun notifyError(error: RsError) {
        onError.dispatch(error)
    }

    open fun dispose() {
        stopMonitoring()
        onLocation.removeAll()
        onError.removeAll()
        onRefreshRequest.removeAll()
    }

    protected abstract fun onStart()
    protected abstract fun onStop()
    protected open fun onPause() {}
    protected open fun onResume() {}
    protected open fun createSource(): LocationRequest? = null

    companion object {
        @JvmField
        var debug = false
    }
}
