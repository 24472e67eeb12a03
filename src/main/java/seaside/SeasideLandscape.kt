// Stand-in for the "com.yowindow.seaside" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own but its view (the sky over it), so that SceneRegistrar's
// scene list can be built and the landscape shows when picked.
package seaside

import app.landscape4.LandscapeView
import landscape.Landscape

class SeasideLandscape : Landscape() {
    override fun doInit() {
        setView(LandscapeView(this))
    }
}
