// Stand-in for the "com.yowindow.valley" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package valley

import landscape.Landscape

class ValleyLandscape : Landscape() {
    override fun doInit() {
    }
}
