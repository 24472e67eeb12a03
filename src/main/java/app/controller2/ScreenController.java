/*
 * Abstract base for a screen controller: subclasses supply the task factory, the lifecycle hooks
 * and the start call. The base creates one EventDispatcher per instance, and every getEvents call
 * returns that same dispatcher.
 */
package app.controller2;

import android.app.Activity;

import rs.core.event.EventDispatcher;

public abstract class ScreenController {
    private final EventDispatcher events = new EventDispatcher();

    public interface Callback2 {
    }

    public abstract OwnedTask createTask();

    public final EventDispatcher getEvents() {
        return this.events;
    }

    public abstract void onDestroy();

    public abstract void onStateChanged(int state);

    public abstract void onStop();

    public abstract void startFor(Slot slot, int requestCode, Activity activity, int mode);
}
