/*
 * Drives an alarm prompt on a bare landscape screen through a button press, a finish and a second
 * showing, counting finishEvent calls.
 */
package app.alarm

import app.devtools.AbstractLandscapeScreen
import app.ui.control.RsButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmPromptControllerTest {
    @Test
    fun aPressSetsTheResultAndFinishesOnce() {
        val prompt = AlarmPromptController(object : AbstractLandscapeScreen() {})
        var finished = 0
        prompt.finishEvent.add { finished++ }
        prompt.show()
        assertTrue(prompt.isShowing)
        // The prompt view's second child is taken as the button; its click sets result 2 and hides
        // the prompt.
        val dismiss = prompt.promptView.children[1] as RsButton
        dismiss.clicked.dispatch(dismiss)
        assertEquals(2, prompt.result)
        assertFalse(prompt.isShowing)
        prompt.finish()
        assertEquals(1, finished)
        // Showing again resets the result to 0, and finishing with no press keeps it 0 while
        // finishEvent fires a second time.
        prompt.show()
        assertEquals(0, prompt.result)
        prompt.finish()
        assertEquals(0, prompt.result)
        assertEquals(2, finished)
    }
}
