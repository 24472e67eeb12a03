// Stand-in for the "com.yowindow.village" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package villagewidget

import landscape.Landscape

class VillageWidgetLandscape : Landscape() {
    override fun doInit() {
    }
}
