/*
 * Checks that a script ticked by a frame timer gets each update's milliseconds through onElapsed,
 * stops running once it finishes, and is not called again after that.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import script2.Script;

public class FrameTimerTest {
    @Test
    public void eachFrameAdvancesARunningScriptByTheFrameLength() {
        FrameTimer frames = new FrameTimer();
        long[] elapsed = {0};
        Script script = new Script() {
            @Override
            protected void onElapsed(long millis) {
                elapsed[0] += millis;
                // With 20 ms frames the total reaches 60 on the third frame, the first total of at
                // least 50, so that frame ends the script.
                if (elapsed[0] >= 50) finish();
            }
        };
        script.setTicker(frames);
        script.start();
        frames.update(20);
        frames.update(20);
        assertEquals(40, elapsed[0]);
        assertTrue(script.getRunning());
        frames.update(20);
        assertFalse(script.getRunning());
        frames.update(20); // a finished script no longer listens
        assertEquals(60, elapsed[0]);
        // The timer still records the last update's length even though no script listens to it.
        assertEquals(20, frames.getDelta());
    }
}
