/*
 * Static helper passing the given map straight to the RemoteViews constructor.
 */
package clockwidget;

import android.widget.RemoteViews;

import java.util.Map;

public abstract class RemoteViewsFactory {
    public static RemoteViews create(Map map) {
        return new RemoteViews(map);
    }
}
