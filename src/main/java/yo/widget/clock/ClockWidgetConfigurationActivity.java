/*
 * Passes 5 to WidgetConfigActivity, matching ClockWidgetProvider, and starts with state flags set
 * dirty and enabled.
 */
package yo.widget.clock;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public final class ClockWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isDirty = true;
        stateFlags.isEnabled = true;
        setConfigurationState(stateFlags);
    }
}
