package animal

import android.os.Looper
import app.event.AndroidSoundManager
import app.landscape4.LandscapeView
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.scene.walk.VillageLevel.VillageLevelId
import app.thunder.LandscapeContext
import app.thunder.testContext
import app.util.AppContextHolder
import app.village.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest

@RunWith(RobolectricTestRunner::class)
class StopTargetFinderTest {
    @Test
    fun theCatsStopsOnItsWayToALevelsExitComeToAnEnd() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        val renderer = testContext().renderer
        renderer.stage = object : Stage(renderer) {}
        val location = LocationSelector(LocationManager2(), "test")
        val place = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6","season_map":"summer"}}"""))
        LocationRepository.add2(place)
        try {
            location.selectLocation(place.id) {}
            shadowOf(Looper.getMainLooper()).idle()
            val village = VillageLandscape()
            village.context = LandscapeContext(renderer, ModelChangeSet(location, "test"), AndroidSoundManager(app, "sounds"))
            village.arena2.landscape = village
            val info = LandscapeInfo("com.yowindow.village")
            village.setInfo(info)
            val viewInfo = LandscapeViewInfo(info)
            viewInfo.setManifest(LandscapeViewManifest(LandscapeManifest()).also { it.width = 1600; it.height = 1000 })
            village.setView(LandscapeView(village, viewInfo))
            val arena = village.arena2
            village.getView().addChild2(arena)
            village.rootPart.init()
            VillageLandscape::class.java.getDeclaredMethod("onBeforeAttach").apply { isAccessible = true }.invoke(village)
            arena.attach()

            // The cat on the bench, walking left to the bench's exit up at x -355 (a level's exit has an x and no z).
            val cat = arena.cat
            cat.setLevelId(VillageLevelId.BENCH)
            cat.direction = 1
            cat.worldX = 478f
            val exit = checkNotNull(arena.levels.getLevel(VillageLevelId.BENCH).slots[0])
            val finder = StopTargetFinder(checkNotNull(cat.script as? app.arena.ScriptArenaActor))
            // As the wander does: the cat walks to each stop made on its way, until none is made and it walks to the exit.
            // A stop is made on one call in ten, so 30 in a row do not come; made on every call, the stops (50 to 2000
            // further on each) pass the exit and run on until the finder throws at x -20000.
            var stops = 0
            while (stops < 30) {
                val stop = finder.findStopTarget(exit) ?: break
                cat.worldX = stop.x
                stops++
            }
            assertTrue("the cat stopped $stops times on its way and stood at x ${cat.worldX}", stops < 30)
        } finally {
            location.dispose()
            LocationRepository.remove2(place)
        }
    }
}
