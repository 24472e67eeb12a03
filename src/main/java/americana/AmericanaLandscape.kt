// Stand-in for the "com.yowindow.americana" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own but its view (the sky over it), so that SceneRegistrar's
// scene list can be built and the landscape shows when picked.
package americana

import app.landscape4.LandscapeView
import landscape.Landscape

class AmericanaLandscape : Landscape() {
    private val houses = AmericanaHouses()
    private val center = AmericanaCenter()

    fun getHouses(): AmericanaHouses = houses

    fun getCenter(): AmericanaCenter = center

    override fun doInit() {
        setView(LandscapeView(this))
    }
}
