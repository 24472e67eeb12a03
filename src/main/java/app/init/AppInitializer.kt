package app.init

import android.os.Looper

/** Checks that code which owns the app's state runs on the thread it belongs to. */
object AppInitializer {
    /** Throws unless called on the main thread, where the app's model lives. */
    @JvmStatic
    fun ensureInitialized() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread: " + Thread.currentThread().name }
    }

    /** Throws when called on the main thread, for work that would block it. */
    @JvmStatic
    fun checkBackgroundThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "On the main thread" }
    }
}
