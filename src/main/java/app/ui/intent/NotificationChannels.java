/*
 * Creates a notification channel once per id on Android 8.0 (API 26, O) and later; on earlier
 * releases the call does nothing.
 */
package app.ui.intent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public abstract class NotificationChannels {
    public static void createChannel(Context ctx, String id, String name, String description, int importance) {
        Object systemService = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) systemService;
        // An existing channel with this id is left as it is, so calling again with a different
        // name, description or importance changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
