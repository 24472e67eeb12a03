package yo.lib.mp.model.landscape.showcase

/**
 * A showcase group as the server describes it: id, name (localized by the caller), premium flag
 * and its landscapes.
 */
class ServerGroupModel(
    val id: Long,
    val name: String,
    val isPremium: Boolean = false,
    val landscapes: MutableList<ShowcaseLandscapeModel> = ArrayList()
)
