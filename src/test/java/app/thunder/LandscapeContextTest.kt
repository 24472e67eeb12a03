/*
 * Tests LandscapeContext, which gathers changes to weather, time, light, air, culture, season and
 * its model into one ContextDelta sent to onChange listeners. Changes are batched: setters and
 * sub-model updates only mark the pending delta. The delta goes out when the main looper next
 * runs, or at once on apply(). JUnit builds a new instance per test, so each test gets a fresh
 * context, and deltas records every delta received, in order.
 */
package app.thunder

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.event.AndroidSoundManager
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.season.SeasonMap
import app.util.AppContextHolder
import org.robolectric.RuntimeEnvironment
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class LandscapeContextTest {
    private val context = testContext()
    private val deltas = ArrayList<ContextDelta>()

    /**
     * Registered in init so that each test's context records deltas from its very first change.
     */
    init {
        context.onChange.add(ChangeListener { e: DeltaEvent -> deltas.add(e.delta as ContextDelta) })
    }

    @Test
    fun changesReachListenersAsOneDeltaOnTheNextRun() {
        // Wind speed, a fresh weather update and a time speed change are made without apply(), so
        // nothing is sent until the looper idles.
        context.weather.wind.speed.value = 5f
        context.weather.markFresh()
        context.weather.update()
        context.setTimeSpeed(60f)
        assertEquals(0, deltas.size)
        // Idling runs the pending dispatch. All four changes merge into one delta that has the
        // weather, wind and time flags set but not the all, season or light flags.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
        val delta = deltas[0]
        assertTrue(delta.weather && delta.windChanged && delta.timeChanged && delta.timeUpdate)
        assertFalse(delta.all || delta.seasonChanged || delta.light)
        assertEquals(5f, context.windSpeed(), 0f)
        // A second update with the wind unchanged sets weatherChanged without windChanged, and
        // apply() sends it at once as the second delta.
        context.weather.markFresh()
        context.weather.update()
        context.apply()
        assertTrue(deltas[1].weatherChanged && !deltas[1].windChanged)
    }

    @Test
    fun applyDispatchesAtOnceAndAnUnchangedValueMakesNoDelta() {
        // invalidateAll followed by apply() sends a single delta flagged both all and fullUpdate.
        context.invalidateAll()
        context.apply()
        assertEquals(1, deltas.size)
        assertTrue(deltas[0].all && deltas[0].fullUpdate)
        // Setting the time speed to a value it already holds marks nothing, so neither apply() nor
        // the later looper run adds a second delta.
        context.setTimeSpeed(1f)
        context.apply()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
    }

    @Test
    fun partsTakeTheLightAndTheAirByDistanceAndLampsGlow() {
        // Grey light 0x808080 and blue air with a distance of 1000 set both the light and the
        // visibility flags once applied.
        context.setLight(0x808080, true)
        context.setAir(0x0000ff, 1000f)
        context.apply()
        assertTrue(deltas[0].light && deltas[0].visibility)
        // ct is an eight-slot colour transform. Slot 3 is set to 0.5 and must come through
        // computeColorTransform unchanged.
        val ct = FloatArray(8)
        ct[3] = 0.5f
        context.computeColorTransform(ct, 500f)
        // At distance 500 of the air's 1000, slot 0 becomes 0.5 × 128/255 ≈ 0.251 and slot 6
        // becomes 0.5.
        assertEquals(0.5f * 128 / 255f, ct[0], 1e-4f)
        assertEquals(0.5f, ct[6], 1e-4f)
        assertEquals(0.5f, ct[3], 0f)
        // applyTint with 0 and "light" rewrites the same array: slot 0 goes back to 1 and slot 6
        // to 0.
        context.applyTint(ct, 0f, "light")
        assertEquals(1f, ct[0], 0f)
        assertEquals(0f, ct[6], 0f)
    }

    @Test
    fun aCultureChangeReachesItsListenersAndTheContextDelta() {
        val seen = ArrayList<Culture>()
        context.cultureController.onChange.add(ChangeListener { c: CultureController -> seen.add(c.culture) })
        // Setting the same culture twice fires the controller's listener only once. The following
        // apply() carries a single delta with cultureChanged set.
        context.cultureController.culture = Culture.RUSSIA
        context.cultureController.culture = Culture.RUSSIA
        context.apply()
        assertEquals(listOf(Culture.RUSSIA), seen)
        assertEquals(Culture.RUSSIA, context.culture)
        assertTrue(deltas.single().cultureChanged)
    }

    @Test
    fun aMomentChangeIsATimeChangeAndADayChangeOnAnotherDay() {
        val moment = context.moment
        // Going from 8:00 to 20:00 on one day is a time change without the day flag.
        moment.setLocalTime(TimeUtils.makeTime(2024, 3, 10, 8))
        context.apply()
        moment.setLocalTime(TimeUtils.makeTime(2024, 3, 10, 20))
        context.apply()
        assertTrue(deltas[1].timeChanged && !deltas[1].day)
        assertEquals(20, context.time.hour)
        // Going from 20:00 to 9:00 on the next day sets both the time flag and the day flag.
        moment.setLocalTime(TimeUtils.makeTime(2024, 3, 11, 9))
        context.apply()
        assertTrue(deltas[2].timeChanged && deltas[2].day)
    }

    @Test
    fun aShotsWinterEndsWithItOnAContextWithoutALocation() {
        // Starting the winter effects switches the season id to winter. applyDefaults on this
        // context, which has no location, brings it back to summer.
        context.winterEffects.start()
        assertEquals(SeasonMap.WINTER, context.season.id)
        // the village's summer shot undoes the winter one
        context.applyDefaults()
        assertEquals(SeasonMap.SUMMER, context.season.id)
    }

    @Test
    fun theSeasonShownIsTheModelsDaysAndADebugSeasonWins() {
        // Registers a Moscow location whose server season map is summer and selects it. A new
        // LandscapeContext is built for each check, so each one reads the season afresh.
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        val location = LocationSelector(LocationManager2(), "test")
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6","season_map":"summer"}}"""))
        LocationRepository.add(info)
        try {
            location.selectLocation(info.id) {}
            // Idling lets the selection finish before any context reads the season.
            shadowOf(Looper.getMainLooper()).idle()
            val sounds = AndroidSoundManager(app, "sounds")
            fun seasonOf(model: ModelChangeSet) = LandscapeContext(context.renderer, model, sounds).season.id
            assertEquals("summer", seasonOf(ModelChangeSet(location, "map")))
            // Snow on the ground today makes a summer day winter.
            location.computeController.current.weather.apply {
                hasWeather = true
                updateTime.value = TimeUtils.now()
                sky.precipitation.snow.level = 20f
            }
            val model = ModelChangeSet(location, "snow")
            assertEquals("winter", seasonOf(model))
            // A debug season id on the model's season controller wins over the winter that the
            // snow gives.
            model.seasonController.setDebugSeasonId("autumn")
            assertEquals("autumn", seasonOf(model))
            location.dispose()
        } finally {
            // The location is removed in finally, so a failed assertion leaves no repository entry
            // behind for other tests.
            LocationRepository.remove(info)
        }
    }

    @Test
    fun aModelsDeltaReachesTheListenersInTheContextsDelta() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val model = ModelChangeSet(location, "test")
        val modelContext = LandscapeContext(context.renderer, model, AndroidSoundManager(RuntimeEnvironment.getApplication(), "sounds"))
        val seen = ArrayList<ContextDelta>()
        modelContext.onChange.add(ChangeListener { e: DeltaEvent -> seen.add(e.delta as ContextDelta) })
        // A commit on the model with the time and sun-moon flags reaches modelContext's listeners
        // on apply(). It arrives as one delta whose moment part has tick and astro set and is the
        // same object as landscapeDelta.
        model.delta.timeChanged = true
        model.delta.sunMoonChanged = true
        model.commit()
        modelContext.apply()
        val moment = checkNotNull(seen.single().moment)
        assertTrue(moment.tick && moment.astro && seen.single().landscapeDelta === moment)
        // After the context is disposed, a further commit with all set reaches no listener, so
        // seen stays at one entry.
        modelContext.dispose()
        model.delta.all = true
        model.commit()
        assertEquals(1, seen.size)
        model.dispose()
        location.dispose()
    }
}
