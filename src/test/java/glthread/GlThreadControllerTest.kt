/*
 * Runs a GlThreadController and a 60 ms float animator on a separate thread. That thread
 * dispatches twenty 10 ms frame events itself, then records whether any frame listener remains and
 * disposes the controller. The test thread joins it and checks that the value reached its end and
 * that no listener was left.
 */
package glthread

import android.opengl.GLSurfaceView
import animation.Property
import animation.ValueAnimator2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlThreadControllerTest {
    /** The GL thread's frames tick its animators (the HUD's tweens, the time moves) until each ends. */
    @Test
    fun anAnimatorMadeOnTheGlThreadTicksOnItsFramesUntilItEnds() {
        val view = GLSurfaceView(RuntimeEnvironment.getApplication())
        var value = 0f
        var frameListenersLeft = true
        val glThread = Thread {
            val controller = GlThreadController(view)
            val animator = ValueAnimator2.ofFloat(this, object : Property("value") {
                override fun get(o: Any?): Any? = value
                override fun set(o: Any?, v: Any?) { value = v as Float }
            }, 0f, 10f)
            animator.setDuration(60)
            // The animator is made after the controller and on the same thread, as the test's name
            // requires.
            animator.reset()
            repeat(20) {
                Thread.sleep(10)
                // A real 10 ms sleep goes with each 10 ms frame, about 200 ms in all, well past
                // the 60 ms duration.
                controller.getFrameEvent().dispatch(10L)
            }
            frameListenersLeft = controller.getFrameEvent().hasListeners
            controller.dispose()
        }
        glThread.start()
        glThread.join()
        assertEquals(10f, value)
        assertFalse(frameListenersLeft)
    }
}
