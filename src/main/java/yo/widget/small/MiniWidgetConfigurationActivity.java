/*
 * Passes 1, matching MiniWidgetProvider, and sets only isEnabled, leaving isDirty as a new
 * StateFlags has it.
 */
package yo.widget.small;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isEnabled = true;
        setConfigurationState(stateFlags);
    }
}
