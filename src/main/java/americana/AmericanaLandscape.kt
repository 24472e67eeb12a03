// Stand-in for the "com.yowindow.americana" landscape, whose content is not in the project:
// a bare landscape that draws nothing of its own, so that SceneRegistrar's scene list can be built.
package americana

import landscape.Landscape

class AmericanaLandscape : Landscape() {
    private val houses = AmericanaHouses()
    private val center = AmericanaCenter()

    fun getHouses(): AmericanaHouses = houses

    fun getCenter(): AmericanaCenter = center

    override fun doInit() {
    }
}
