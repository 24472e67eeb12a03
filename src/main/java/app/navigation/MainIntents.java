/*
 * Builds intents that open the main activity; the location variant adds the landscape id under the
 * key locationId together with date and time string extras.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public abstract class MainIntents {
   public static Intent createMainIntent(Context context) {
      return new Intent(context, MainActivity.class);
   }

   public static Intent createLocationIntent(Context context, String landscapeId, String date, String time) {
      Intent intent = createMainIntent(context);
      intent.putExtra("locationId", landscapeId);
      intent.putExtra("date", date);
      intent.putExtra("time", time);
      return intent;
   }
}
