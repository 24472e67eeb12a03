/*
 * Widget provider passing 1, as MiniWidgetConfigurationActivity does.
 */
package yo.widget.small;

import app.state2.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(1);
    }
}
