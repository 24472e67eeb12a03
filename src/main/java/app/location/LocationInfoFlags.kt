/*
 * Collects change markers for one location and the landscape items that changed, and toString
 * renders them for logs. For example, id "a" with server set and one item "s" at version 3 named
 * "n" yields "id=a, server, landscapeItems...\ns/version=3/n\n".
 */
package app.location

class LocationInfoFlags(val id: String) {
    var all: Boolean = false
    var server: Boolean = false
    var isLandscape: Boolean = false

    var isStationInfo: Boolean = false
    val landscapeItems: MutableList<Location2.Landscape> =
        mutableListOf()

    override fun toString(): String {
        var result: String = "id=${id}"
        if (all)
            result += ", all"
        if (server)
            result += ", server"
        if (isLandscape)
            result += ", landscape"
        if (isStationInfo)
            result += ", stationInfo"
        if (landscapeItems.size != 0) {
            result += ", landscapeItems...\n"
            for (item: Location2.Landscape in landscapeItems) {
                val shortId: String = item.shortId
                val version: Int = item.version
                val name: String? = item.name
                result += "$shortId/version=$version/$name\n"
            }
        }

        return result
    }
}
