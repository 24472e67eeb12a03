// Stand-in for the "com.yowindow.town" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package town

import landscape.Landscape

class TownLandscape : Landscape() {
    override fun doInit() {
    }
}
