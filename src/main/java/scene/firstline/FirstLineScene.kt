/*
 * Assembles the first-line scene: three snow gate parts, then nine houses, all at scale 225, added
 * as children in that order. getFirstHouse and getLastHouse expose the private first and last
 * houses to callers.
 */
package scene.firstline

import app.landscape4.BaseScreen
import seasons.SnowLandscapePart

class FirstLineScene(): BaseScreen() {
    private val house0 = Room("first_line_house_0", 225f)
    val house1 = SceneItem("first_line_house_1", 225f)
    val house2 = AuthorItemSource("first_line_house_2", 225f)
    val house3 = ItemSource("first_line_house_3", 225f)
    val house4 = CalveDorViewModel2("first_line_house_4", 225f)
    val house5 = FirstLineHouse5("first_line_house_5", 225f)
    val house6 = FirstLineHouse6("first_line_house_6", 225f)
    val house7 = FirstLineHouse7("first_line_house_7", 225f)
    private val house8 = FirstLineHouse8("first_line_house_8", 225f)

    init {
        addChild(SnowLandscapePart("gate1", 225f))
        addChild(SnowLandscapePart("gate2", 225f))
        addChild(SnowLandscapePart("gate3", 225f))
        addChild(house0)
        addChild(house1)
        addChild(house2)
        addChild(house3)
        addChild(house4)
        addChild(house5)
        addChild(house6)
        addChild(house7)
        addChild(house8)
    }

    fun getFirstHouse(): Room {
        return house0
    }

    fun getLastHouse(): FirstLineHouse8 {
        return house8
    }

    companion object
}
