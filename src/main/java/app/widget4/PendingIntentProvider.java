package app.widget4;

import location.Location2;

import android.app.PendingIntent;

/**
 * Provides pending intents.
 */
public interface PendingIntentProvider {

    /**
     * The mutable flag picks whether the intent may be altered once created.
     */
    PendingIntent createPendingIntent(int class_index, boolean mutable, Location2 location, long location_time);
}
