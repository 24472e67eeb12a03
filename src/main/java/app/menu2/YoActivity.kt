/*
 * Base AppCompat activity that holds back host setup until asynchronous resources are ready.
 * onCreate stores the saved bundle and drops a restored fragment that may not be kept. It then
 * runs a deferred task at once, or hands it to AsyncResources or TaskAsyncAccess. That task sets
 * hostReady and calls onHostReady, which calls the subclass's initHost and attaches an initial
 * fragment if the container is empty. destroyed guards the late task and onDestroy, while
 * hostReady decides whether the destroy hooks run; if AppRuntime reports a failed resource,
 * onCreate shows a blocking dialog and sets nothing else up.
 */
package app.menu2

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import report.ErrorReporter
import i18n.Localizer
import app.provider.MapFactories
import app.res.AnimationRes
import app.res.BoolResources
import runtime.AppRuntime
import app.store.CoreModel
import app.util.AdsState
import app.util.AsyncResources
import app.util.DeferredTask
import rs.core.p
import rs.core.task.TaskAsyncAccess
import rs.core.task.TaskResult
import yo.lib.mp.model.StoreUtil
import yo.ui.YoActivityCallbackListener

/**
 * Readiness comes from asyncResources when it is non-null, otherwise from taskAsyncAccess. A
 * secondary constructor must set taskAsyncAccess in that case, or the first lateinit read throws.
 */
abstract class YoActivity(private val asyncResources: AsyncResources?) : AppCompatActivity() {
    /**
     * Assigned in onCreate only after the failed-resource check passes. onHostReady can use it
     * because it is reached only through the task created after this assignment.
     */
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    private var started = false
    companion object {
        var logging = false
        /**
         * Runs once when the class is first initialized, before any instance is built.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Runs the callback MapFactories holds and does nothing when there is none; it is wired to
         * the start signal in onCreate.
         */
        private fun runPendingCallback() {
            MapFactories.getPendingCallback()?.run()
        }

        /**
         * Used only as a one-shot completion trace for the task onCreate waits on, and silent
         * unless logging is on.
         */
        private fun logTaskFinished(activity: YoActivity, result: TaskResult) {
            if (logging) {
                p(activity.javaClass.simpleName, "taskAsyncAccess finished")
            }
        }
    }

    /**
     * Bundle from onCreate, passed to initHost and createInitialFragment during deferred setup;
     * attachFragment nulls it afterwards.
     */
    private var savedState: Bundle? = null
    /**
     * Becomes true only when the deferred task runs on an activity that is not yet destroyed;
     * onDestroy runs the host hooks only then.
     */
    private var hostReady = false

    @Suppress("WeakerAccess")
    constructor(asyncResources: AsyncResources?, containerId: Int): this(asyncResources) {
        this.containerId = containerId
    }

    private var destroyed = false
    private var currentFragment: Fragment? = null

    /**
     * With -1, onHostReady attaches nothing and onBackPressed skips the fragment check.
     */
    private var containerId = -1
    /**
     * Subclasses clear this before onHostReady to keep the light navigation bar flag off.
     */
    protected var immersiveEnabled = true

    @Suppress("WeakerAccess")
    constructor(taskAsyncAccess: TaskAsyncAccess) : this(null as AsyncResources?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    @Suppress("WeakerAccess")
    constructor(taskAsyncAccess: TaskAsyncAccess, containerId: Int) : this(null as AsyncResources?) {
        this.containerId = containerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    private lateinit var taskAsyncAccess: TaskAsyncAccess

    /**
     * This call shows the fragment and sets it as a current fragment.
     */
    fun showFragment(fragment: Fragment) {
        // Enter, exit, pop-enter and pop-exit use the launcher animations, unlike attachFragment.
        // commit() only schedules the replace, so the manager shows the new fragment after the
        // pending transaction runs.
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(AnimationRes.launcherOpen, AnimationRes.launcherClose, AnimationRes.launcherClose, AnimationRes.launcherOpen)
                .replace(containerId, fragment)
                .commit()

        }
    }

    private fun onHostReady() {
        if (logging) p(javaClass.simpleName, "onHostReady: $destroyed")
        if (destroyed) return
        // Marks the lifecycle listener's host as ready before initHost runs.
        onActivityStartListener.setHostReady(true)

        // Receives the original onCreate bundle, or null on a fresh start.
        initHost(savedState)


        // Needs API 29 or later, immersiveEnabled and a non-tablet configuration; OR-ing keeps the
        // visibility flags already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersiveEnabled && !resources.getBoolean(BoolResources.isTablet)) {
            // dark navigation bar icons
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        if (containerId == -1 || isFinishing) return
        // Looks up the container again because onCreate may have removed a restored fragment with
        // commitNow. A fragment still present is kept and no new one is created.
        currentFragment = supportFragmentManager.findFragmentById(containerId)
        if (currentFragment == null) {
            attachFragment()
        }
    }

    /**
     * Reached from onCreate when AppRuntime.failedResource is set; the title shows that value and
     * the message joins two translated sentences. Tapping the button opens the store product page
     * in a new task, and both that and any dismissal finish the activity; an error report is sent
     * whenever the dialog is built.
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

    /**
     * Returning null leaves the container empty; the bundle is the state saved before recreation.
     */
    protected open fun createInitialFragment(savedInstanceState: Bundle?): Fragment? = null


    /**
     * Runs before super.onDestroy, and only if hostReady is set.
     */
    protected open fun onHostDestroying() {
    }

    /**
     * Runs after super.onDestroy, under the same hostReady condition.
     */
    protected open fun onHostDestroyed() {
    }


    private fun attachFragment() {
        val fragment = createInitialFragment(savedState)
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(containerId, fragment)
                .commit()
        }
        // Cleared even when no fragment was created, so the restored state is offered once.
        savedState = null
    }

    override fun finish() {
        p("${javaClass.simpleName}.finish()")
        super.finish()
    }

    fun isTvMode(): Boolean = a2.DeviceFlags.isTv

    /**
     * YoFragment and YoDialogFragment call this to decide whether to build their content.
     */
    fun isAsyncReady(): Boolean {
        return if (asyncResources != null) asyncResources.isReady() else taskAsyncAccess.isReady()
    }

    override fun onBackPressed() {
        // When not ready, back is handled here only and the fragment is not consulted.
        if (!isAsyncReady()) return handleBackPress()
        // Reads the manager rather than currentFragment, so only a committed fragment is asked.
        // Content that is not a YoFragment never intercepts back.
        val fragment: YoFragment? = if (containerId != -1 && supportFragmentManager.findFragmentById(containerId) is YoFragment) supportFragmentManager.findFragmentById(containerId) as YoFragment else null
        // A YoFragment returning true consumes the press, and the activity does nothing more.
        if (fragment != null && fragment.handlesBackPress()) return
        handleBackPress()
    }

    /**
     * If back button is pressed in this activity
     * Override it for activity back press behaviour
     */
    protected open fun handleBackPress() {
        exitOnBackPress()
    }

    private fun exitOnBackPress() {
        // On API 29 exactly, a task-root activity with an empty back stack ends via
        // finishAfterTransition. Otherwise super.onBackPressed pops the stack or finishes.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Runs right after super.onCreate, before the failed-resource check and before savedState is
     * stored.
     */
    protected open fun onPreCreate(savedInstanceState: Bundle?) {
    }

    /**
     * Called from onHostReady once resources are ready and the activity is not destroyed.
     */
    protected abstract fun initHost(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate(savedInstanceState)
        this.savedState = savedInstanceState
        p("${javaClass.simpleName}.onCreate(): intent -> $intent")

        // Stops creation here, so no listener is made and no readiness wait starts. hostReady
        // stays false and the destroy hooks are skipped.
        if (AppRuntime.failedResource != null) {
            showIncompatibleDialog()
            return
        }

        onActivityStartListener = YoActivityCallbackListener(this.lifecycle)
        // Each start signal runs any pending MapFactories callback.
        onActivityStartListener.onStartSignal.add { runPendingCallback() }
        this.lifecycle.addObserver(onActivityStartListener)
        val asyncReady = isAsyncReady()
        // Finds a fragment the framework restored after recreation.
        val fragment: Fragment? = if (containerId != -1) supportFragmentManager.findFragmentById(containerId)
                        else null
        // current fragment is valid if it is retainable and async is ready
        val isFragmentRetainable = fragment !is YoFragment || fragment.isRetainable
        // Example: resources not ready means the fragment is removed whatever its type, while
        // ready with a non-Yo fragment means it is kept. commitNow empties the container at once,
        // so onHostReady creates a fresh fragment.
        if (fragment != null && (!asyncReady || !isFragmentRetainable)) {
            p("${javaClass.simpleName}.onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if (asyncReady && fragment != null) {
            currentFragment = fragment
        }

        val task = object : DeferredTask {
            override fun run() {
                // The wait can end after destruction; the task then does nothing and hostReady
                // stays false.
                if (destroyed) return
                hostReady = true
                onHostReady()
            }
        }

        // When ready, host setup runs synchronously inside onCreate.
        if (asyncReady) {
            task.run()
        } else {
            if (asyncResources == null) {
                if (!taskAsyncAccess.isReady()) {
                    if (logging) p(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    // Attached only while still waiting; checkNotNull throws if the access has no
                    // task.
                    checkNotNull(taskAsyncAccess.task).onFinishSignal.once { logTaskFinished(this, it) }
                }

                taskAsyncAccess.runWhenReady(task)
            }
            // Only one branch acts: with asyncResources non-null, the taskAsyncAccess block above
            // is skipped.
            asyncResources?.runWhenReady(task)
        }
        // Applied regardless of immersiveEnabled, which governs only the navigation bar flag in
        // onHostReady.
        if (CoreModel.useImmersiveMode) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }

    }

    override fun onDestroy() {
        if (logging) p("${javaClass.simpleName}.onDestroy()")
        // A repeated call returns early, and throws when AdsState.bannerShown is true.
        if (destroyed) {
            if (AdsState.bannerShown) throw RuntimeException("Already destroyed")
            return
        }
        // Set before the hooks so a deferred task finishing later skips setup.
        destroyed = true
        if (hostReady) onHostDestroying()
        super.onDestroy()
        if (hostReady) onHostDestroyed()
        // Cleared last, after both hooks have run.
        currentFragment = null
    }

    override fun onPause() {
        if (logging) p("${javaClass.simpleName}.onPause()")
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (logging) p("${javaClass.simpleName}.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        if (logging) p("${javaClass.simpleName}.onResume()")
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (logging) p("${javaClass.simpleName}.onStart()")
    }

    override fun onStop() {
        started = false
        if (logging) p("${javaClass.simpleName}.onStop()")
        super.onStop()
    }

    fun getCurrentFragment(): Fragment? = currentFragment

    /**
     * Same replace as showFragment but without animations.
     */
    protected fun setCurrentFragment(fragment: Fragment) {
        if (fragment != null) {
            currentFragment = fragment
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
        }
    }
}
