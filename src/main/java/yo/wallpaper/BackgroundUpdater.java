/*
 * Asks the wallpaper's GL view to redraw whenever the GL model's session reports a change.
 * setSubscribed adds or removes the change listener on that session, and pause unsubscribes; the
 * listener asserts it runs on the main thread before requesting a render.
 */
package yo.wallpaper;

import logging.Logger;
import app.moment.ModelChangeSet;

import rs.core.event.ChangeListener;
import rs.core.event.Event;
import rs.core.thread.ThreadManager;

public class BackgroundUpdater {
    private WallpaperController renderer;
    private ChangeListener momentModelListener;
    private boolean subscribed;

    public BackgroundUpdater(WallpaperController renderer) {
        this.momentModelListener = new ChangeListener() {
            @Override
            public void onEvent(Object value) {
                // Events arrive as Object and are cast to Event before handling.
                this.onMomentModelChange((Event) value);
            }

            public void onMomentModelChange(Event e) {
                Logger.info("BackgroundUpdate.onMomentModelChange()");
                ThreadManager threadManager = ThreadManager.INSTANCE;
                // Fails fast if the change is delivered off the main thread.
                threadManager.getMainThread().assertThread();
                // The renderer is read through the static accessor on each event rather than
                // captured once.
                WallpaperController renderer = getRenderer(BackgroundUpdater.this);
                renderer.getEngine().glView.requestRender();
            }
        };
        this.renderer = renderer;
    }

    static WallpaperController getRenderer(BackgroundUpdater updater) {
        return updater.renderer;

    }

    public void pause() {
        this.setSubscribed(false);
    }

    public void setSubscribed(boolean v) {
        // Equivalent to subscribed == v; an unchanged state does nothing, so the listener is never
        // added twice or removed when absent.
        if (!this.subscribed == !v) {
        } else {
            this.subscribed = v;
            // The session is looked up again on every toggle, so add and remove go to whichever
            // session the engine holds at that moment.
            ModelChangeSet changeSet = this.renderer.getEngine().getGlModel().getSession();
            if (this.subscribed) {
                changeSet.listeners.addListener(this.momentModelListener);
            } else {
                changeSet.listeners.removeListener(this.momentModelListener);
            }
        }
    }
}
