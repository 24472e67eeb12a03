// Stand-in for the "com.yowindow.oriental" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package oriental

import landscape.Landscape

class OrientalLandscape : Landscape() {
    override fun doInit() {
    }
}
