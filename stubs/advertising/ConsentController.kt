package advertising

import rs.core.event.EventDispatcher

/**
 * Stand-in for the ad network's consent form (ad services are not rebuilt): it holds the
 * listeners that are told when the user's consent changes.
 */
class ConsentController {
    val onChange = EventDispatcher<ConsentController?>()
}
