/*
 * Passes 2, matching NanoWidgetProvider, and sets only isEnabled, leaving isDirty as a new
 * StateFlags has it.
 */
package yo.widget.small;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isEnabled = true;
        setConfigurationState(stateFlags);
    }
}
