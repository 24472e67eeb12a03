/*
 * Contract for objects that produce a PendingIntent on demand.
 */
package app.state2;

import android.app.PendingIntent;

public interface PendingIntentBuilder {
   PendingIntent build();
}
