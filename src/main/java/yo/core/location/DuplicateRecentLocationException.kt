package yo.core.location

/** A location id that stands twice among the recent locations. */
class DuplicateRecentLocationException(message: String?) : RuntimeException(message)
