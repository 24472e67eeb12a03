/*
 * Stores gesture settings for a context: a touch slop and a drag threshold in pixels, an optional
 * Handler, a listener and an enabled flag. The Listener and SimpleListener types declare no
 * methods, and the two-argument constructor passes a null Handler.
 */
package app.ui3;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class GestureDetector2 {
    private boolean enabled;
    private final Handler handler;
    private final Listener listener;
    private int touchSlop;
    private int dragThreshold;
    private int state;

    public interface Listener {
    }

    public static abstract class SimpleListener implements Listener {
    }

    public GestureDetector2(Context context, Listener listener) {
        this(context, listener, (Handler) null);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public GestureDetector2(Context context, Listener listener, Handler handler) {
        this.state = 0;
        this.listener = listener;
        // Twice the platform's scaled touch slop.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        // The drag threshold is 2 mm in pixels.
        this.dragThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2.0f, context.getResources().getDisplayMetrics());
        this.handler = handler;
        // Apps targeting API 22 or lower keep enabled false until setEnabled is called.
        if (context.getApplicationInfo().targetSdkVersion > 22) {
            setEnabled(true);
        }
    }
}
