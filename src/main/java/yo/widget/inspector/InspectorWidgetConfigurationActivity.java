/*
 * Passes 4, matching InspectorWidgetProvider, and starts with state flags set dirty and enabled.
 */
package yo.widget.inspector;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isDirty = true;
        stateFlags.isEnabled = true;
        setConfigurationState(stateFlags);
    }
}
