package app.widget4;

import location.Location2;

import android.app.PendingIntent;

/**
 * Provides pending intents.
 */
public interface PendingIntentFactory {

    /**
     * Same signature as PendingIntentProvider, so one class can implement both interfaces.
     */
    PendingIntent createPendingIntent(int class_index, boolean mutable, Location2 location, long location_time);
}
