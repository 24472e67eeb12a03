/*
 * Widget provider passing 5, as ClockWidgetConfigurationActivity does.
 */
package yo.widget.clock;

import app.state2.WidgetProvider;

public final class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(5);
    }
}
