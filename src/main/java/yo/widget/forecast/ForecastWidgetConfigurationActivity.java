/*
 * Passes 3, matching ForecastWidgetProvider, and sets only isDirty, leaving isEnabled as a new
 * StateFlags has it.
 */
package yo.widget.forecast;

import app.state2.StateFlags;
import app.state2.WidgetConfigActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
        StateFlags stateFlags = new StateFlags();
        stateFlags.isDirty = true;
        setConfigurationState(stateFlags);
    }
}
