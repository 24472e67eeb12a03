// Stand-in for Firebase Crashlytics, which no registry serves here. There is no crash server: the
// custom keys are kept in memory, log lines and recorded exceptions go to the device log, and
// there is nothing unsent to send. Only the members the app calls.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val keys = LinkedHashMap<String, Any>()

    fun setCustomKey(key: String, value: Long) = keep(key, value)
    fun setCustomKey(key: String, value: Boolean) = keep(key, value)
    fun setCustomKey(key: String, value: Int) = keep(key, value)
    fun setCustomKey(key: String, value: Float) = keep(key, value)
    fun setCustomKey(key: String, value: String) = keep(key, value)

    private fun keep(key: String, value: Any) {
        synchronized(keys) { keys[key] = value }
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(e: Throwable) {
        Log.e(TAG, "recordException, keys=" + synchronized(keys) { keys.toString() }, e)
    }

    fun sendUnsentReports() {
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
