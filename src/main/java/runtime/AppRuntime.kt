package runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.util.AppContextHolder
import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager
import java.util.concurrent.Executor

/**
 * The app's process: its context, main thread and worker executor, and the resource that failed
 * to load at start, if one did.
 */
class AppRuntime private constructor() {
    val context: Context
        get() = AppContextHolder.getContext()

    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs the workers' future listeners and task callbacks on the main thread, whose objects they call, one after another. */
    val executor: Executor = Executor { mainHandler.post(it) }

    /** The main thread's controller. */
    fun getMainThreadController(): ThreadController = ThreadManager.getMainThread()

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** A guide of the main window has ended (NewLandscapeViewModel): what the process does then is shown nowhere (README), so nothing. */
    fun onGuideFinished() {
    }

    companion object {
        @JvmStatic
        val instance: AppRuntime = AppRuntime()

        /** The bundled resource found missing at start; the app then runs without background work. */
        @JvmField
        var failedResource: String? = null

        /** The native library failed to load; nothing in the app loads it or records a failure. */
        @JvmField
        var rslibError = false
    }

    /** The configuration of the app's resources (the wallpaper's edge colour reads it). */
    fun getConfig(): android.content.res.Configuration = context.resources.configuration
}
