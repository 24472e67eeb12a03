package app.util

import android.app.Application
import android.content.Context

/**
 * Holds the application context for code that has none at hand. The application hands it in
 * when its process starts.
 */
object AppContextHolder {
    private var context: Context? = null
    private var application: Application? = null
    private var packageName: String? = null

    @JvmStatic
    fun setPackageName(name: String) {
        packageName = name
    }

    @JvmStatic
    fun getPackageName(): String = packageName ?: getContext().packageName

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun initialize(application: Application) {
        this.application = application
        if (context == null) setContext(application)
    }

    /** Checks that the context has been handed in before it is used. */
    @JvmStatic
    fun prepare() {
        checkNotNull(context) { "AppContextHolder is not initialized" }
    }

    @JvmStatic
    fun getContext(): Context = checkNotNull(context) { "AppContextHolder is not initialized" }

    @JvmStatic
    fun contextOrNull(): Context? = context

    @JvmStatic
    fun getApplication(): Application = application ?: getContext() as Application

    @JvmStatic
    fun clear() {
        context = null
        application = null
    }
}
