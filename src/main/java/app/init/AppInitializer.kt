package app.init

import android.os.Looper
import app.util.AppContextHolder

/** Checks that the app is initialized, and that code runs on the thread it belongs to. */
object AppInitializer {
    /** Throws unless the app has been initialized (its context handed in); any thread may ask. */
    @JvmStatic
    fun ensureInitialized() {
        AppContextHolder.prepare()
    }

    /** Throws unless called on the main thread, where the app's model lives. */
    @JvmStatic
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread: " + Thread.currentThread().name }
    }

    /** Throws when called on the main thread, for work that would block it. */
    @JvmStatic
    fun checkBackgroundThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "On the main thread" }
    }
}
