/*
 * Widget provider passing 2, as NanoWidgetConfigurationActivity does.
 */
package yo.widget.small;

import app.state2.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
