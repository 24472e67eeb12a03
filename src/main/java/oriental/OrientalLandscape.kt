// Stand-in for the "com.yowindow.oriental" landscape, whose content is not in the project: its view (the sky over
// it) and its house (app.oriental.house.House, with its lantern), whose clips are in a placeholder sprite tree
// (assets/landscape/oriental/oriental, each one plain shape), drawn in the landscape's own units.
// Its wind (getWind) blows from its context's weather, as the village's.
package oriental

import app.landscape4.LandscapeView
import app.oriental.house.House
import app.wind.model.DynamicWindModel
import landscape.Landscape
import landscape.LandscapeContentPart

class OrientalLandscape : Landscape() {
    private val wind = DynamicWindModel()

    fun getWind(): DynamicWindModel = wind

    override fun doInit() {
        val view = LandscapeView(this)
        view.scaleFactor = 1f
        setView(view)
        val content = LandscapeContentPart("assets://landscape/oriental/oriental", "oriental")
        view.landscapeHolder.addChild(content)
        content.addChild(House())
        wind.setLandscapeContext(context)
        wind.isAnimating = isPlay
    }

    override fun doPlayChange(isPlay: Boolean) {
        wind.isAnimating = isPlay
    }

    override fun doDispose() {
        wind.dispose()
        super.doDispose()
    }
}
