package app.http.transfer

import rs.core.event.Event
import rs.core.event.EventDispatcher

/**
 * The app's download events (BackgroundDownloadLimiter listens to them). No download shown in the
 * code reports one, so nothing dispatches yet (README).
 */
object NetworkEvents {
    private val events = EventDispatcher<Event>()

    @JvmStatic
    fun getInstance(): EventDispatcher<Event> = events

    /** One download: its id (a path; ids holding "&background&" are background work) and tag. */
    class DownloadEvent(val id: String?, val tag: String?) : Event("download")
}
