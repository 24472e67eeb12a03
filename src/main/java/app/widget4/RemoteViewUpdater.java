package app.widget4;

import android.widget.RemoteViews;

/**
 * Provides the capability to update a remote view.
 */
public interface RemoteViewUpdater {

    /**
     * Changes only the given views; pushing them to the host is up to the caller.
     */
    void applyTo(RemoteViews view);
}
