/*
 * Binds each landscape id in the context's scene registry to a factory that builds the matching
 * landscape view. It also installs a factory that makes photo landscapes from a URL. Nothing is
 * built at registration; each factory constructs its view only when invoked.
 */
package app.scene.registry

import pole.view.AirportLandscape
import americana.AmericanaLandscape
import app.thunder.LandscapeContext
import ocean.animal.OceanLandscape
import oriental.OrientalLandscape
import photo.PhotoLandscape
import app.landscape4.LandscapeView2
import seaside.SeasideLandscape
import sky.SkyLandscape
import station.StationLandscape
import town.TownLandscape
import valley.ValleyLandscape
import app.village.VillageLandscape
import villagewidget.VillageWidgetLandscape

/**
 * Registers all scene factories with a LandscapeContext's SceneFactoryRegistry.
 */
object SceneRegistrar {
    /**
     * Registers eleven ids. Each lambda calls a private creator below, so every factory call
     * returns a new instance rather than a shared one.
     */
    fun registerScenes(context: LandscapeContext) {
        val registry = context.sceneRegistry
        // The plain village id maps to VillageWidgetLandscape, while the village2 id maps to
        // VillageLandscape.
        registry.register("com.yowindow.village") { createVillageScene() }
        registry.register("com.yowindow.village2") { createVillage2Scene() }
        registry.register("com.yowindow.sky") { createSkyScene() }
        registry.register("com.yowindow.town") { createTownScene() }
        registry.register("com.yowindow.seaside") { createSeasideScene() }
        registry.register("com.yowindow.airport") { createAirportScene() }
        registry.register("com.yowindow.oriental") { createOrientalScene() }
        registry.register("com.yowindow.valley") { createValleyScene() }
        registry.register("com.yowindow.americana") { createAmericanaScene() }
        registry.register("com.yowindow.station") { createStationScene() }
        registry.register("com.yowindow.ocean") { createOceanScene() }
        // Photo landscapes sit outside the id registry: this factory receives the URL and passes
        // it straight to the PhotoLandscape constructor.
        context.photoLandscapeFactory = { url -> createLandscapeFromUrl(url) }
    }

    /**
     * Each creator returns its concrete type upcast to LandscapeView2, except the URL creator,
     * which keeps the PhotoLandscape type.
     */
    private fun createVillageScene(): LandscapeView2 = VillageWidgetLandscape()
    private fun createVillage2Scene(): LandscapeView2 = VillageLandscape()
    private fun createOceanScene(): LandscapeView2 = OceanLandscape()
    private fun createLandscapeFromUrl(url: String): PhotoLandscape = PhotoLandscape(url)
    private fun createSkyScene(): LandscapeView2 = SkyLandscape()
    private fun createTownScene(): LandscapeView2 = TownLandscape()
    private fun createSeasideScene(): LandscapeView2 = SeasideLandscape()
    private fun createAirportScene(): LandscapeView2 = AirportLandscape()
    private fun createOrientalScene(): LandscapeView2 = OrientalLandscape()
    private fun createValleyScene(): LandscapeView2 = ValleyLandscape()
    private fun createAmericanaScene(): LandscapeView2 = AmericanaLandscape()
    private fun createStationScene(): LandscapeView2 = StationLandscape()
}
