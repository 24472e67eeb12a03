package americana

import app.geometry.Vec2
import galvira.BuildingGate
import seasons.SnowLandscapePart

/**
 * The Americana's buildings whose doors its street's men use (app.street.life.AmericanaWelriVex's
 * gates): each the clip of its name [DISTANCE] meters away; a door is the clip's child "door" ("door2"
 * for a second one), or the clip's origin without one.
 */
class AmericanaBuilding(name: String) : SnowLandscapePart(name, DISTANCE) {
    fun getDoor(): Vec2 = BuildingGate.doorPoint(getContainer(), "door")

    fun getFrontDoor(): Vec2 = getDoor()

    fun getSecondDoor(): Vec2 = BuildingGate.doorPoint(getContainer(), "door2")

    companion object {
        /** The houses stand in one row, as far away as a first line's houses. */
        const val DISTANCE = 225f
    }
}

/** A house of the Americana's street and its building. */
class AmericanaHouse(name: String) {
    val building = AmericanaBuilding(name)

    @JvmName("buildingPart")
    fun getBuilding(): AmericanaBuilding = building
}

/** The houses along the Americana's beach road. */
class AmericanaHouses {
    val house0 = AmericanaHouse("house0")
    val house1 = AmericanaHouse("house1")
    val house2 = AmericanaHouse("house2")
    val house3 = AmericanaHouse("house3")
    val house4 = AmericanaHouse("house4")
    val house5 = AmericanaHouse("house5")
    val shop = AmericanaHouse("shop")
    val cafe = AmericanaHouse("cafe")

    val all = listOf(house0, house1, house2, house3, house4, house5, shop, cafe).map { it.building }
}

/** The buildings of the Americana's town centre. */
class AmericanaCenter {
    val church = AmericanaBuilding("church")
    val townHall = AmericanaBuilding("townHall")
    val house2 = AmericanaBuilding("center_house2")

    val all = listOf(church, townHall, house2)
}
