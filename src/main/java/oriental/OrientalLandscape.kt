// Stand-in for the "com.yowindow.oriental" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own but its view (the sky over it), so that SceneRegistrar's
// scene list can be built and the landscape shows when picked.
// Its wind (getWind) blows from its context's weather, as the village's.
package oriental

import app.landscape4.LandscapeView
import app.wind.model.DynamicWindModel
import landscape.Landscape

class OrientalLandscape : Landscape() {
    private val wind = DynamicWindModel()

    fun getWind(): DynamicWindModel = wind

    override fun doInit() {
        setView(LandscapeView(this))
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
