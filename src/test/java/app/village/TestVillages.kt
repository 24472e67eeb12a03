/*
 * Supplies withAttachedVillage, which builds a VillageLandscape with a working context and hands
 * its attached arena and renderer to a block. It registers a summer location parsed from JSON and
 * selects it, idling the main looper so work posted by the selection runs. It then wires the
 * landscape's info, a 1600 by 1000 view manifest and the arena, and runs init, the projection step
 * and attach in that order. The finally block disposes the selector and removes the location even
 * if setup or the block throws.
 */
package app.village

import android.os.Looper
import app.event.AndroidSoundManager
import app.landscape4.LandscapeView
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.thunder.LandscapeContext
import app.thunder.testContext
import app.util.AppContextHolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * Runs [block] on the village's arena, attached on a renderer that draws nothing, at a summer location (Moscow) that
 * is removed again after it.
 */
fun withAttachedVillage(block: (arena: VillageArena, renderer: Stage2) -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    AppContextHolder.setContext(app)
    val renderer = testContext().renderer
    // The renderer gets a bare anonymous Stage before anything is attached to it.
    renderer.stage = object : Stage(renderer) {}
    val location = LocationSelector(LocationManager2(), "test")
    // checkNotNull makes a JSON parse that yields null fail here rather than later in the setup.
    val place = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6","season_map":"summer"}}"""))
    LocationRepository.add(place)
    // The try begins only after the location is added, so the finally's remove always undoes a
    // registration that happened.
    try {
        location.selectLocation(place.id) {}
        shadowOf(Looper.getMainLooper()).idle()
        val village = VillageLandscape()
        village.context = LandscapeContext(renderer, ModelChangeSet(location, "test"), AndroidSoundManager(app, "sounds"))
        // The arena is pointed back at its landscape before the info and view are set.
        village.arena2.landscape = village
        val info = LandscapeInfo("com.yowindow.village")
        village.setInfo(info)
        val viewInfo = LandscapeViewInfo(info)
        viewInfo.setManifest(LandscapeViewManifest(LandscapeManifest()).also { it.width = 1600; it.height = 1000 })
        village.setView(LandscapeView(village, viewInfo))
        val arena = village.arena2
        village.getView().addChild(arena)
        village.rootPart.init()
        // the village's projection, as the landscape sets it before it attaches its parts
        VillageLandscape::class.java.getDeclaredMethod("onBeforeAttach").apply { isAccessible = true }.invoke(village)
        // Only the arena is attached, after rootPart.init and the reflective onBeforeAttach call;
        // attaching earlier would skip the init and the projection.
        arena.attach()
        block(arena, renderer)
    } finally {
        location.dispose()
        LocationRepository.remove(place)
    }
}
