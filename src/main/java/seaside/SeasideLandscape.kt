// Stand-in for the "com.yowindow.seaside" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package seaside

import landscape.Landscape

class SeasideLandscape : Landscape() {
    override fun doInit() {
    }
}
