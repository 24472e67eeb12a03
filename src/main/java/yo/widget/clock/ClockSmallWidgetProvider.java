/*
 * Widget provider that passes 6, the same number its configuration activity passes.
 */
package yo.widget.clock;

import app.state2.WidgetProvider;

public final class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider () {
        super(6);
    }
}
