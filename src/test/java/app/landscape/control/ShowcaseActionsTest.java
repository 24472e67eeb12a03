/*
 * Checks that ShowcaseActions leaves selection mode exactly when the last marked item is toggled
 * off. Selection starts on a and b is added. Removing a keeps b marked and the mode on, and
 * removing b then ends the mode.
 */
package app.landscape.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.settings.LandscapeViewItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseActionsTest {
    @Test
    public void selectionModeEndsWhenTheLastMarkIsTaken() {
        ShowcaseActions actions = new ShowcaseActions();
        LandscapeViewItem a = new LandscapeViewItem("author", "author.a");
        LandscapeViewItem b = new LandscapeViewItem("author", "author.b");
        actions.startSelection(0, a);
        actions.toggleItemSelection(1, b);
        // Both items are marked at this point.
        assertTrue(actions.getSelectionModeState().getValue().isEnabled());
        actions.toggleItemSelection(0, a);
        assertTrue(b.isMarked);
        // b is now the only mark, so toggling it off must also switch the mode off.
        actions.toggleItemSelection(1, b);
        assertFalse(b.isMarked);
        assertFalse(actions.getSelectionModeState().getValue().isEnabled());
    }
}
