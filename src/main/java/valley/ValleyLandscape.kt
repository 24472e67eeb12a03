// Stand-in for the "com.yowindow.valley" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own but its view (the sky over it), so that SceneRegistrar's
// scene list can be built and the landscape shows when picked.
package valley

import app.landscape4.LandscapeView
import landscape.Landscape

class ValleyLandscape : Landscape() {
    override fun doInit() {
        setView(LandscapeView(this))
    }
}
