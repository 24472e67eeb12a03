// Stand-in for the "com.yowindow.town" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package town

import landscape.Landscape
import scene.firstline.FirstLineScene

class TownLandscape : Landscape() {
    private val buildings = TownBuildings(FirstLineScene())

    fun getBuildings(): TownBuildings = buildings

    override fun doInit() {
    }
}
