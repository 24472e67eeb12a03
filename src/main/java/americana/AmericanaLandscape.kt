// Stand-in for the "com.yowindow.americana" landscape, whose content is not in the project: its view (the sky over
// it) and the parts that name it: its buildings (AmericanaHouses, AmericanaCenter), its street life
// (app.street.life.AmericanaWelriVex) and, on that street's 860 line, the garden areas (app.garden) with their
// houses, benches and gates. Their clips are in a placeholder sprite tree (assets/landscape/americana/americana, each
// one plain shape), drawn in the landscape's own units with the town's projection.
package americana

import app.garden.FifthArea
import app.garden.FirstArea
import app.garden.SecondArea
import app.garden.ThirdArea
import app.landscape4.LandscapeView
import app.street.life.AmericanaWelriVex
import galvira.Street
import landscape.Landscape
import landscape.LandscapeContentPart
import town.TownLandscape

class AmericanaLandscape : Landscape() {
    private val houses = AmericanaHouses()
    private val center = AmericanaCenter()
    private val welriVex = AmericanaWelriVex("welriVex")

    fun getHouses(): AmericanaHouses = houses

    fun getCenter(): AmericanaCenter = center

    override fun doInit() {
        val view = LandscapeView(this)
        // The placeholder art is drawn in the landscape's own units.
        view.scaleFactor = 1f
        setView(view)
        val content = LandscapeContentPart(CONTENT_PATH, "americana")
        view.landscapeHolder.addChild(content)
        // The buildings are attached before the street life starts, which reads their doors.
        for (building in houses.all + center.all) content.addChild(building)
        // The areas' street is the street life's second one (z 852-860), their 860 line.
        val street = welriVex.streetElements[1] as Street
        welriVex.addChild(FirstArea(welriVex).also { it.street = street })
        welriVex.addChild(SecondArea(welriVex).also { it.street = street })
        welriVex.addChild(ThirdArea(welriVex).also { it.street = street })
        welriVex.addChild(FifthArea(welriVex).also { it.street = street })
        content.addChild(welriVex)
    }

    override fun onBeforeAttach() {
        // The ground's projection, as the town's: its vanishing line at the horizon (315).
        TownLandscape.setGroundProjection(getView(), HORIZON)
    }

    companion object {
        const val CONTENT_PATH = "assets://landscape/americana/americana"
        private const val HORIZON = 315f
    }
}
