/*
 * Widget provider passing 3, as its configuration activity does.
 */
package yo.widget.forecast;

import app.state2.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        super(3);
    }
}
