/*
 * Base FragmentActivity with the same deferred host setup as YoActivity, tied to a required
 * AsyncResources. onCreate keeps the saved bundle and drops a restored fragment when resources are
 * not ready or it opts out of retention. It then runs the host-ready task now or when
 * AsyncResources reports ready. onHostReady checks for a failed resource first and shows the
 * incompatibility dialog instead of setup; otherwise it calls initHost and attaches the initial
 * fragment if the container is empty. Constructing any instance marks the UI as created in
 * AppState.
 */
package app.menu2

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import report.ErrorReporter
import i18n.Localizer
import app.res.BoolResources
import runtime.AppRuntime
import app.runtime.AppState
import rs.core.info
import app.util.AdsState
import app.util.AsyncResources
import app.util.DeferredTask
import rs.core.p
import yo.lib.mp.model.StoreUtil

/**
* Activity-side analog of YoFragment:
* It handles the async read check and prevents the fragment attach before the app is ready.
*/
abstract class YoFragmentActivity(private val asyncResources: AsyncResources) : FragmentActivity() {

    companion object {
        private var logging = false
        /**
         * Runs once when the class is first initialized, before any instance is built.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Read by initHost and createInitialFragment in onHostReady; attachFragment nulls it only
     * after it obtains a fragment.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Set by the deferred task just before onHostReady; onDestroy runs the host hooks only when it
     * is true.
     */
    private var hostReady = false

    @Suppress("WeakerAccess")
    constructor(asyncResources: AsyncResources, containerId: Int): this(asyncResources) {
        // Replaces the -1 default; -1 means no fragment container.
        this.containerId = containerId
    }

    private var destroyed = false
    private var currentFragment: Fragment? = null
    private var containerId = -1


    private fun onHostReady() {
        p("${javaClass.simpleName}.onHostReady(): $destroyed")
        if (destroyed) return

        // Checked only after resources are ready, unlike YoActivity, which checks in onCreate.
        if (AppRuntime.failedResource != null) {
            showIncompatibleDialog()
            return
        }

        initHost(savedInstanceState)


        // Needs API 29 or later, fullscreenEnabled and a non-tablet configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fullscreenEnabled && !resources.getBoolean(BoolResources.isTablet)) {
            // dark navigation bar icons
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        if (containerId == -1 || isFinishing) return
        // Sees an empty container when onCreate removed the restored fragment with commitNow.
        currentFragment = supportFragmentManager.findFragmentById(containerId)
        if (currentFragment == null) {
            attachFragment()
        }
    }

    /**
     * Either the store button or any dismissal finishes the activity; an error report is sent each
     * time it is built.
     */
    private fun showIncompatibleDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val err = AppRuntime.failedResource
        val title = ":( $err"
        val text = "${Localizer.translate("This version of the app is not compatible with your device.")} ${Localizer.translate("Please, install YoWindow from Google Play.")}"
        builder.setMessage(text)
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse(StoreUtil.getProductPageUrl())
            }
            startActivity(intent)
            finish()
        }
        ErrorReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    protected open fun createInitialFragment(savedInstanceState: Bundle?): Fragment? = null

    protected open fun onHostDestroying() {
    }

    protected open fun onHostDestroyed() {
    }


    private fun attachFragment() {
        // With no initial fragment, it returns before committing and leaves savedInstanceState
        // set.
        val fragment = createInitialFragment(savedInstanceState) ?: return
        currentFragment = fragment
        supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment)
            .commit()
        savedInstanceState = null
    }

    override fun finish() {
        p("${javaClass.simpleName}.finish()")
        super.finish()
    }

    fun isAsyncReady(): Boolean = asyncResources.isReady()

    fun isTvMode(): Boolean = a2.DeviceFlags.isTv

    /**
     * Works like YoActivity.onBackPressed.
     */
    override fun onBackPressed() {
        // When not ready, back is handled here only and the fragment is not consulted.
        if (!isAsyncReady()) {
            handleBack()
            return
        }
        val fragment: YoFragment? = if (containerId != -1 && supportFragmentManager.findFragmentById(containerId) is YoFragment) supportFragmentManager.findFragmentById(containerId) as YoFragment else null
        // Back reaches handleBack unless a YoFragment in the container consumes it.
        if (fragment == null || !fragment.handlesBackPress()) handleBack()
    }

    /**
     * Not open, so subclasses can call it but cannot override it, unlike
     * YoActivity.handleBackPress.
     */
    protected fun handleBack() {
        exitOnBackPress()
    }

    private fun exitOnBackPress() {
        // On API 29 exactly, a task-root activity with an empty back stack ends via
        // finishAfterTransition; otherwise the default back handling runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        }
        else {
            super.onBackPressed()
        }
    }


    protected abstract fun initHost(savedInstanceState: Bundle?)

    private var fullscreenEnabled = true

    protected var className = this::class.simpleName

    /**
     * Runs during construction, before onCreate, so AppState is updated even for an activity that
     * finishes early.
     */
    init {
        p("YoFragmentActivity()")
        AppState.setUiCreated(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        val tag = javaClass.simpleName
        info("$tag.onCreate()")
        // Sampled once here, and it decides both the fragment removal and whether setup runs now.
        val asyncReady = asyncResources.isReady()
        val fragment = if (containerId != -1) supportFragmentManager.findFragmentById(containerId)
                        else null
        // current fragment is valid if it is retainable and async is ready
        val isFragmentRetainable = fragment !is YoFragment || fragment.isRetainable
        // Drop a restored fragment when async resources are not ready or the fragment opts out of
        // retention, so it is never shown before the host is ready; commitNow removes it before
        // the lookup in onHostReady.
        if (fragment != null && (!asyncReady || !isFragmentRetainable)) {
            p("$tag.onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if (asyncReady && fragment != null) {
            currentFragment = fragment
        }

        // The wait can end after destruction; the task then does nothing and hostReady stays
        // false.
        val task = object : DeferredTask {
            override fun run() {
                if (destroyed) return
                hostReady = true
                onHostReady()
            }
        }

        // When ready, host setup runs synchronously inside onCreate; otherwise AsyncResources runs
        // the task later.
        if (asyncReady) {
            task.run()
        }
        else {
            asyncResources.runWhenReady(task)
        }
    }

    override fun onDestroy() {
        if (logging) {
            p("${javaClass.simpleName}.onDestroy()")
        }
        if (destroyed) {
            // A repeated call returns early, and throws when AdsState.bannerShown is true.
            if (AdsState.bannerShown) throw RuntimeException("Already destroyed")
            return
        }
        destroyed = true
        // The host hooks run only if onHostReady was reached, so subclasses never tear down what
        // initHost never built.
        if (hostReady) onHostDestroying()
        super.onDestroy()
        if (hostReady) onHostDestroyed()
        // Cleared after both hooks have run.
        currentFragment = null
    }

    override fun onPause() {
        if (logging) {
            p("${javaClass.simpleName}.onPause()")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (logging) {
            p("${javaClass.simpleName}.onResume()")
        }
    }

    override fun onStart() {
        super.onStart()
        if (logging) {
            p("${javaClass.simpleName}.onStart()")
        }
    }

    override fun onStop() {
        if (logging) {
            p("${javaClass.simpleName}.onStop()")
        }
        super.onStop()
    }
}
