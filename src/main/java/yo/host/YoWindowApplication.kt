/*
 * Sets up the application process. attachBaseContext installs MultiDex, and onCreate sets the
 * theme, the shared app context, AppHost and the billing factory, but only in the main process. A
 * main process whose name contains ":Metrica" skips the context and AppHost setup and still sets
 * up billing. Configuration changes are passed to AppHost once it is initialized.
 */
package yo.host

import app.startup.AppDistributionUpdater

import app.util.AppContextHolder

import debug.Assert

import app.background.AppHost

import androidx.multidex.MultiDex

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Process

import rs.core.p

import yo.app.R

class YoWindowApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load during later setup.
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // AppHost is not attached in non-main processes, or before onCreate has run.
        if (!AppHost.isInitialized()) return
        AppHost.handleConfigChange(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        p("YoWindowApplication.onCreate(), isMainProcess=" + Assert.isMainProcess(this))
        // Other processes stop here, with no theme, context or host.
        if (!Assert.isMainProcess(this)) return
        setTheme(R.style.AppBaseTheme)
        val processName: String? = this.currentProcessName
        // A null name, meaning the pid was not found, is handled like any ordinary main process.
        if (processName == null || !processName.contains(":Metrica")) {
            AppContextHolder.setPackageName("yo.app")
            AppContextHolder.setContext(this)
            AppContextHolder.initialize(this)
            AppHost.attachApplication(this)
        }
        // Runs for every main process, including the one skipped above.
        AppDistributionUpdater.setupBillingFactory()
    }

    /**
     * Finds this pid among the running app processes; gives null if that list is null or has no
     * match.
     */
    private val currentProcessName: String?
        get() {
            val myPid: Int = Process.myPid()
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses ?: return null) {
                if (processInfo.pid == myPid) {
                    return processInfo.processName
                }
            }
            return null
        }
}
