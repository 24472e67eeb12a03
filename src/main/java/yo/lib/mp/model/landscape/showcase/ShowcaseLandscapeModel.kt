package yo.lib.mp.model.landscape.showcase

/**
 * A landscape listed in a showcase group on the server: its short id, name, download count,
 * the views it has and whether it shows water.
 */
class ShowcaseLandscapeModel(
    val id: Int,
    val name: String,
    val downloads: Long? = null,
    val views: List<String> = listOf(),
    val isWithWater: Boolean = false
) {
    fun hasView(viewId: String): Boolean = views.contains(viewId)
}
