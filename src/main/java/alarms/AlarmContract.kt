package alarms

import android.net.Uri
import clock.ClockProvider

/** The desk clock's alarms provider, whose authority the host sets at start (ClockProvider). */
object AlarmContract {
    object Alarms {
        /** The alarms table of that provider; the clock widget observes it for alarm changes. */
        val CONTENT_URI: Uri
            get() = Uri.parse("content://" + ClockProvider.getAuthority() + "/alarms")
    }
}
