/*
 * Widget provider passing 4, as InspectorWidgetConfigurationActivity does.
 */
package yo.widget.inspector;

import app.state2.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
