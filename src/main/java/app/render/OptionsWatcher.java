/*
 * Reloads the host fragment's window whenever the shared model's options change. start registers a
 * change listener and reloads once at once. Each change event posts a reload to the main thread,
 * and stop removes the listener.
 */
package app.render;

import kotlin.Unit;

import rs.core.event.ChangeListener;
import rs.core.event.Event;
import rs.core.thread.ThreadManager;

import app.navigation.MainFragment;

import yo.lib.mp.model.YoModel;

public class OptionsWatcher {

    private MainFragment host;

    private int start = 0;
    private int end = 0;
    private int depth = 0;
    private StringBuilder buffer = new StringBuilder();
    private char[] chars = new char[256];

    private boolean stopped;

    public OptionsWatcher(MainFragment host) {
        this.host = host;
    }

    private ChangeListener optionsListener = new ChangeListener() {
        private Unit runIfActive() {
            // The flag is checked when the posted task runs on the main thread, because tasks
            // posted before stop() may still run after it.
            if (stopped) return null;
            saveState();
            return null;
        }

        public void dispatchEvent(Event event) {
            ThreadManager.getMainThread().post(() -> runIfActive());
        }

        @Override
        public void onEvent(Object o) {
            dispatchEvent((Event) o);
        }
    };

    private void saveState() {
        host.getWin().reload();
    }

    public void stop() {
        stopped = true;
        YoModel.INSTANCE.getOptions().getOnChange().removeListener(optionsListener);
    }

    public void start() {
        stopped = false;
        YoModel.INSTANCE.getOptions().getOnChange().addListener(optionsListener);
        // Reloads at once so the window matches the current options without waiting for a change.
        saveState();
    }
}
