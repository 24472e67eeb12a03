package app.thunder

import android.os.Looper
import app.event.AndroidSoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent

@RunWith(RobolectricTestRunner::class)
class LandscapeContextTest {
    private val context = LandscapeContext(AndroidSoundManager(RuntimeEnvironment.getApplication(), "sounds"))
    private val deltas = ArrayList<ContextDelta>()

    init {
        context.onChange.add(ChangeListener { e: DeltaEvent -> deltas.add(e.delta as ContextDelta) })
    }

    @Test
    fun changesReachListenersAsOneDeltaOnTheNextRun() {
        context.setWindSpeed(5f)
        context.setTimeSpeed(60f)
        context.setWindSpeed(5f)
        assertEquals(0, deltas.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
        val delta = deltas[0]
        assertTrue(delta.windChanged && delta.timeChanged && delta.timeUpdate)
        assertFalse(delta.all || delta.weatherChanged || delta.seasonChanged)
        assertEquals(5f, context.windSpeed(), 0f)
    }

    @Test
    fun applyDispatchesAtOnceAndAnUnchangedValueMakesNoDelta() {
        context.invalidateAll()
        context.apply()
        assertEquals(1, deltas.size)
        assertTrue(deltas[0].all && deltas[0].fullUpdate)
        context.setTimeSpeed(1f)
        context.apply()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
    }
}
