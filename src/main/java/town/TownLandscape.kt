// The "com.yowindow.town" landscape. Its own art is not in the project: its content is a placeholder
// sprite tree (assets/landscape/town/town: its first line of houses with their windows and doors, its
// buildings and gates, each one plain shape), in which its parts find their clips; its angel's art is its own tree
// (assets/landscape/town/angel, placeholder too). Its street
// (town.car.TownStreet) is its last part; its actors' art is placeholder too (README "Stand-ins").
package town

import app.gl.ChartTransform
import app.landscape4.LandscapeView
import landscape.Landscape
import landscape.LandscapeContentPart
import scene.firstline.FirstLineScene
import scenery.parts.AngelPart
import town.car.TownStreet

class TownLandscape : Landscape() {
    private val firstLine = FirstLineScene()
    private val buildings = TownBuildings(firstLine)

    fun getBuildings(): TownBuildings = buildings

    override fun doInit() {
        val view = LandscapeView(this)
        // The placeholder art is drawn in the landscape's own units.
        view.scaleFactor = 1f
        setView(view)
        val content = LandscapeContentPart(CONTENT_PATH, "town")
        view.landscapeHolder.addChild(content)
        content.addChild(firstLine)
        for (building in buildings.all) content.addChild(building)
        content.addChild(AngelPart("angel"))
        content.addChild(TownStreet("welriVex"))
    }

    override fun onBeforeAttach() {
        // The ground's projection, as the village's: its vanishing line at the horizon (388).
        setGroundProjection(getView(), HORIZON)
    }

    companion object {
        const val CONTENT_PATH = "assets://landscape/town/town"
        private const val HORIZON = 388f
        private const val VANISHING = -130f

        /** The town's ground projection for [view], its vanishing line at [horizon] (the Americana's too). */
        fun setGroundProjection(view: LandscapeView, horizon: Float) {
            val transform = ChartTransform()
            val scale = view.getScaleFactor()
            transform.vanishing = scale * VANISHING
            transform.originX = view.width2 / 2f
            transform.originY = (horizon - VANISHING) * scale
            transform.focal = 570f
            transform.fixedScale = 800f
            view.setTransition(transform)
        }
    }
}
