/*
 * Passes 6 to WidgetConfigActivity, the same number ClockSmallWidgetProvider passes, and starts
 * with state flags set dirty and enabled.
 */
package yo.widget.clock;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public final class ClockSmallWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isDirty = true;
        stateFlags.isEnabled = true;
        setConfigurationState(stateFlags);
    }
}
