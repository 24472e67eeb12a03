/*
 * Forwards crash-reporting calls to the FirebaseCrashlytics singleton, fetching the instance on
 * every call rather than holding it; each typed set*Key method maps to the matching setCustomKey
 * overload.
 */
package app.background

import app.platform.CrashReporter
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsService: CrashReporter {

    override fun setLongKey(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBooleanKey(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun setIntKey(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setFloatKey(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)

    }

    override fun setStringKey(key: String, value: String?) {
        // A null value is stored as the text "null", so the String overload always receives a
        // non-null string.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun recordException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun log(string: String) {
        FirebaseCrashlytics.getInstance().log(string)
    }
}
