// Stand-in for the "com.yowindow.village" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own (its view holds only what every landscape view has),
// so that SceneRegistrar's scene list can be built and the home landscape can be shown.
package villagewidget

import app.landscape4.LandscapeView
import landscape.Landscape

class VillageWidgetLandscape : Landscape() {
    override fun doInit() {
        setView(LandscapeView(this))
    }
}
