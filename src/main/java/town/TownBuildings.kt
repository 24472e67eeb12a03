package town

import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.firstline.FirstLineScene
import seasons.SnowLandscapePart

/**
 * The town's buildings that its street's men come out of and go into (town.car.TownStreet's gates):
 * its shops, cafes and hotel, each the clip of its name [DISTANCE] meters away, and the ends of its
 * first line of houses ([firstLine]).
 */
class TownBuildings(private val firstLine: FirstLineScene) {
    val pizza = Building("pizza")
    val house2 = Building("house2")
    val cafe1 = Building("cafe1")
    val cafe2 = Building("cafe2")
    val fineFoods = Building("fineFoods")
    val shoes = Building("shoes")
    val hotel = Building("hotel")

    val all: List<Building> = listOf(pizza, house2, cafe1, cafe2, fineFoods, shoes, hotel)

    fun getHouse0(): BaseScreen = firstLine.getFirstHouse()

    fun getHouse8(): BaseScreen = firstLine.getLastHouse()

    class Building(name: String) : SnowLandscapePart(name, DISTANCE) {
        /** Where the building's gate is: its clip "gate" when it has one (a cafe's terrace), else the building. */
        fun getGateContainer(): DisplayObjectContainer =
            getContainer().getChildByNameOrNull("gate") as? DisplayObjectContainer ?: getContainer()
    }

    companion object {
        /** The buildings stand in the first line's row, as far away as its houses. */
        const val DISTANCE = 225f
    }
}
