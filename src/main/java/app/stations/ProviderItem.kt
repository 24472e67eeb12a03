/*
 * A provider list item; the three-argument constructor fixes the type to TYPE_PROVIDER.
 */
package app.stations

open class ProviderItem : IdentifiedItem {

    constructor(type: ItemType, id: String, name: String, description: String?) : super(type, id, name, description)

    constructor(id: String, name: String, description: String?) : this(ItemType.TYPE_PROVIDER, id, name, description)
}
