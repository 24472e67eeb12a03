/*
 * Abstract widget action: accepts tests an intent, and perform carries it out.
 */
package clockwidget;

import android.content.Intent;

public abstract class WidgetAction {
    public abstract boolean accepts(Intent intent);
    public abstract void perform();
}
