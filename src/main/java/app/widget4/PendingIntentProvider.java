/*
 * Declares the same single PendingIntent-building signature as PendingIntentFactory, taking
 * identical parameters.
 */
package app.widget4;

import app.location.LocationInfo;

import android.app.PendingIntent;

/**
 * Provides pending intents.
 */
public interface PendingIntentProvider {

    PendingIntent createPendingIntent(int class_index, boolean mutable, LocationInfo location, long location_time);
}
