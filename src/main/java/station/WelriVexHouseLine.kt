// Stand-in: the row of houses and the terminal along StationLandscape's street. Their look and the
// places of their doors are shown nowhere in the project, so it draws nothing and every door point
// is the origin of the street's view; the street model makes its gates at these points.
package station

import app.geometry.Vec2
import app.landscape4.BaseScreen
import galvira.Street

class WelriVexHouseLine(val welriVex: StationStreetLife, val street: Street) : BaseScreen("houseLine") {
    /** A house (or the terminal) of the row: the view points of its doors. */
    class House {
        val door = Vec2()
        val door2 = Vec2()
        val door3 = Vec2()
        val entrance = Vec2()
    }

    val house1 = House()
    val house2 = House()
    val house3 = House()
    val house4 = House()
    val house5 = House()
    val house7 = House()
    val house8 = House()
    val terminal = House()
}
