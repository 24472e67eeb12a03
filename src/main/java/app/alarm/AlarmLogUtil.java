/*
 * Static helpers that turn int flags into booleans (any nonzero is true, so -3 gives true) and
 * back (true is 1, false is 0), and that log alarm messages only when MpLogger's rd flag is set.
 */
package app.alarm;

import rs.core.MpLogger;
import rs.core.MpLoggerKt;

public abstract class AlarmLogUtil {
    public static final boolean intToBoolean(int value) {
        return isNonZero(value);
    }

    public static final int booleanToInt(boolean flag) {
        return toIntFlag(flag);
    }

    public static final void logAlarm(String message) {
        logIfEnabled(message);
    }

    private static final boolean isNonZero(int value) {
        return value != 0;
    }

    private static final int toIntFlag(boolean flag) {
        return flag ? 1 : 0;
    }

    private static final void logIfEnabled(String message) {
        if (MpLogger.INSTANCE.getRd()) {
            MpLoggerKt.p("AlarmClockOptions", message);
        }
    }
}
