package itemtouch

/**
 * A list item picked at a position of the list.
 */
class ShotCatalog(val item: Any?, val position: Int)
