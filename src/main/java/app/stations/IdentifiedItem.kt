/*
 * An abstract item that adds an id, an optional extra string and a weather state to a selectable
 * item, and copies the given name into the inherited name.
 */
package app.stations

abstract class IdentifiedItem(
    type: ItemType,
    val itemId: String,
    name: String,
    var extra: String?,
) : SelectableItem(type) {
    init {
        this.name = name
    }

    var weather: WeatherState? = null

    val nameString: String
        get() = this.name?.toString() ?: ""

    override fun toString(): String =
        super.toString() + ", id=" + itemId + ", type=" + type + ", name=" + nameString + ", w=" + weather
}
