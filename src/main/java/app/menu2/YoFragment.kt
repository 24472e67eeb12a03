/*
 * Base fragment that builds its view only if the host's async resources were ready when the
 * fragment was created. onCreate samples readiness once into ready. onCreateView returns no view
 * when that was false, and onDestroy calls onReadyDestroy only when it was true. Host activities
 * ask handlesBackPress when routing back and isRetainable when deciding whether a restored
 * fragment survives. attachEvent and detachEvent pass the fragment itself to their listeners.
 */
package app.menu2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.event.EventDispatcher
import rs.core.p

/**
 * Safe fragment that is application specific. Checks the activity is ready and asset are read.
 */
abstract class YoFragment: Fragment() {

    /**
     * Fixed in onCreate and never rechecked, so readiness gained later does not bring the view
     * back.
     */
    private var ready = false
    /**
     * Applied in onCreateView, so it must be set before the view is created to take effect.
     */
    private var optionsMenuEnabled = false

    companion object {
        var logging = false
    }

    var logTag = javaClass.simpleName
        protected set

    /**
     * attachEvent listeners are removed in onDestroy, and detachEvent listeners right after their
     * dispatch in onDetach.
     */
    var attachEvent = EventDispatcher<Any?>()
    var detachEvent = EventDispatcher<Any?>()

    private var enabled = true

    /**
     * Only YoFragmentActivity and YoActivity are asked; any other host counts as ready.
     */
    private fun isActivityReady(): Boolean {
        return when {
            requireActivity() is YoFragmentActivity -> (requireActivity() as YoFragmentActivity).isAsyncReady()
            requireActivity() is YoActivity -> (requireActivity() as YoActivity).isAsyncReady()
            else -> true
        }
    }

    /**
     * Called on destroy if the host activity was ready when the fragment was created.
     */
    open fun onReadyDestroy() {
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    /**
     * Searches the activity's whole view hierarchy, not only this fragment's view.
     */
    protected fun findViewByIdSafe(id: Int): View {
        return requireActivity().findViewById(id)
    }

    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        val host = requireActivity()
        // The result is set before finish so the caller receives it.
        host.setResult(resultCode, data)
        host.finish()
    }

    protected val launchIntent: Intent get() = requireActivity().intent

    protected fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    fun setOptionsMenuEnabled(enabled: Boolean) {
        optionsMenuEnabled = enabled
    }

    protected fun setActivityTitle(title: String?) {
        requireActivity().title = title
    }

    /**
     * Override to make one fragment non-retainable
     */
    open val isRetainable: Boolean
        get() {
            return true
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (logging) {
            p(logTag, "onAttach")
        }
        attachEvent.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (logging) {
            p(logTag, "onCreate")
        }
        ready = isActivityReady()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (logging) {
            p(logTag, "onCreateView: myIsReady=%$ready")
        }
        // A fragment created before readiness never reaches createContentView, and its container
        // stays empty.
        if (!ready) return null
        setHasOptionsMenu(optionsMenuEnabled)
        return createContentView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        if (logging) {
            p(logTag, "onDestroy: isReady=$ready")
        }
        if (ready) onReadyDestroy()
        attachEvent.removeAll()
        super.onDestroy()
    }

    /**
     * Return true to consume back; it is asked only once the host's resources are ready.
     */
    open fun handlesBackPress() = false

    override fun onDetach() {
        detachEvent.dispatch(this)
        detachEvent.removeAll()
        super.onDetach()
    }

    override fun onPause() {
        if (logging) {
            p(logTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (logging) {
            p(logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (logging) {
            p(logTag, "onStart")
        }
    }

    override fun onStop() {
        if (logging) {
            p(logTag, "onStop")
        }
        super.onStop()
    }
}
