/*
 * Contract for building an Android PendingIntent from a class index, mutability flag, location and
 * location time.
 */
package app.widget4;

import app.location.LocationInfo;

import android.app.PendingIntent;

/**
 * Provides pending intents.
 */
public interface PendingIntentFactory {

    PendingIntent createPendingIntent(int class_index, boolean mutable, LocationInfo location, long location_time);
}
