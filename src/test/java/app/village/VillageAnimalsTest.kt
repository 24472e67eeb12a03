package app.village

import app.event.AndroidSoundManager
import app.landscape4.LandscapeView
import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.thunder.LandscapeContext
import app.thunder.testContext
import app.util.AppContextHolder
import org.junit.Assert.assertFalse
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
class VillageAnimalsTest {
    @Test
    fun theVillageArenasAnimalPartsAttachAndRunWithIt() {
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
            val model = ModelChangeSet(location, "test")
            val village = VillageLandscape()
            village.context = LandscapeContext(renderer, model, AndroidSoundManager(app, "sounds"))
            village.arena2.landscape = village
            val info = LandscapeInfo("com.yowindow.village")
            village.setInfo(info)
            val viewInfo = LandscapeViewInfo(info)
            viewInfo.setManifest(LandscapeViewManifest(LandscapeManifest()).also { it.width = 1600; it.height = 1000 })
            village.setView(LandscapeView(village, viewInfo))
            val arena = village.arena2
            village.rootPart.addChild2(arena)
            village.rootPart.init()
            arena.attach()
            // The flyers spawn by their own timers as soon as the arena is attached; the storks wait for their nest.
            val spawners = listOf(arena.butterflies, arena.migratoryBirds, arena.bugs, arena.dragonflies)
            assertTrue(spawners.all { it.attached && it.parent === arena })
            assertFalse(arena.storks.attached)
            // Twenty minutes of frames run the spawners' summer timers (the butterflies' two, the birds' fifteen at most).
            repeat(1200) { renderer.ticker.update(1000L) }
            assertTrue(spawners.all { it.attached })
        } finally {
            location.dispose()
            LocationRepository.remove2(place)
        }
    }
}
