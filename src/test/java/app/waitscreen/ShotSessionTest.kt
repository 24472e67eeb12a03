/*
 * Tests ShotSession, whose wait screen covers the tasks it watches. With animator durations scaled
 * to zero, it first adds an already finished task, which leaves the session idle. It then adds an
 * unfinished task, which makes the session busy. Idling the main looper runs that task and signals
 * start. Finishing the task signals finish, tells item source listeners true and hides the wait
 * screen. An @After hook restores the duration scale.
 */
package app.waitscreen

import android.animation.ValueAnimator
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.ManualTask
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class ShotSessionTest {
    private fun setDurationScale(scale: Float) {
        // The static setDurationScale is invoked by reflection with a null receiver; the scale is
        // global animator state, which is why animatorsOn resets it after each test.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, scale)
    }

    @After
    fun animatorsOn() = setDurationScale(1f)

    @Test
    fun aWatchedTaskRunsTheSessionUntilItFinishesAndTheScreenHides() {
        // With the device's animations off, the wait screen hides at once.
        setDurationScale(0f)
        assertFalse(ValueAnimator.areAnimatorsEnabled())
        // This renderer builds an MpTextureManager, skips initialize and reports itself as not
        // renderable, so nothing is drawn.
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable: Boolean get() = false
        }
        val stage = object : Stage(renderer) {}
        val session = ShotSession(renderer)
        stage.addChild(session.waitScreen)
        val events = ArrayList<String>()
        session.onStartSignal.add { events.add("start") }
        session.onFinishSignal.add { events.add("finish") }

        val done = ManualTask()
        done.start()
        done.done()
        session.addTask(done, true)
        // A task that is done before it is added does not make the session busy.
        assertFalse(session.isBusy())

        val task = ManualTask()
        session.addTask(task, true)
        assertTrue(session.isBusy())
        // The wallpaper waits on the session's item source: told once the session has no task left.
        val completions = ArrayList<Boolean>()
        session.itemSource.addListener { completions.add(it) }
        assertTrue(completions.isEmpty())
        assertEquals(1f, session.waitScreen.alpha)
        // The task's running state and the start event are checked only after the main looper has
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isRunning)
        assertEquals(listOf("start"), events)

        task.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(session.isBusy())
        assertEquals(listOf("start", "finish"), events)
        assertEquals(listOf(true), completions)
        // A listener added after the session has emptied is told true at once, which is why the
        // list now holds two entries.
        session.itemSource.addListener { completions.add(it) }
        assertEquals(listOf(true, true), completions)
        assertFalse(session.waitScreen.isVisible)
        session.dispose()
    }
}
