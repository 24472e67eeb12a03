/*
 * Static helpers that schedule wall-clock alarms through AlarmManager and report whether exact
 * alarms may be set. From Android 12 (API 31, S) the idle-allowed helper switches to the inexact
 * setAndAllowWhileIdle, because exact alarms there depend on a permission, which
 * canScheduleExactAlarms checks; on older releases it falls back to setExactAlarm.
 */
package app.ui.intent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public abstract class AlarmScheduler {
    /**
     * RTC_WAKEUP: timeInMillis is wall-clock time, and the alarm wakes the device when it fires.
     */
    public static void setExactAlarm(Context context, long timeInMillis, PendingIntent pendingIntent) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        ((AlarmManager) systemService).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    public static void setAlarmAllowWhileIdle(Context context, long timeInMillis, PendingIntent pendingIntent) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = (AlarmManager) systemService;
        // On S and later this alarm may be delivered after timeInMillis; below S it is set as
        // exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            setExactAlarm(context, timeInMillis, pendingIntent);
        }
    }

    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object systemService = context.getSystemService(Context.ALARM_SERVICE);
            return ((AlarmManager) systemService).canScheduleExactAlarms();
        }
        // Before S there is no exact-alarm permission to check, so true is returned.
        return true;
    }
}
