package app.menu2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import logging.Logger
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher

/**
 * Helper to deal with android activity result logic in fragment
 */
class ActivityResultController() {
    class ActivityResult {
        @JvmField
        var success = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var extras: Array<Any?> = arrayOf()
        @JvmField
        var requestCode: Int =0
        @JvmField
        var resultCode: Int =0
    }

    private var requestCode = 50
    private val listeners = SparseArray<ChangeListener>()
    @JvmField
    var dispatcher = EventDispatcher()

    constructor(requestCode: Int) : this() {
        this.requestCode = requestCode
    }

    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>) {
        val result = createResult(requestCode, resultCode, data, extras)
        // Dispatcher handlers are one-shot: removeAll runs right after dispatch, so each start
        // must re-register its handler.
        dispatcher.dispatch(result)
        dispatcher.removeAll()
    }

    /**
     * Call to reset handlers
     */
    fun reset() {
        dispatcher.removeAll()
        listeners.clear()
    }

    /**
     * receive activity result
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>?=null): Boolean {
        Logger.log("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        val eventExtras = extras ?: arrayOf()
        if (listeners[requestCode] != null) {
            // A listener registered for this request code takes priority and is kept for later
            // results, unlike dispatcher handlers, which are cleared after one dispatch.
            listeners[requestCode].onEvent(createResult(requestCode, resultCode, data, eventExtras))
            return true
        }
        // Codes with neither a listener nor a match to this controller's own code are left for
        // other handlers; false tells the caller nothing was consumed.
        if (requestCode != this.requestCode) {
            return false
        }
        dispatchResult(requestCode, resultCode, data, eventExtras)
        return true
    }

    /**
     * Add listener for specific request code
     */
    fun addListener(requestCode: Int, listener: ChangeListener) {
        listeners.put(requestCode, listener)
    }

    /**
     * Start intent from fragment. Shows message in case activity was not found
     */
    fun startFromFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.log("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (t: ActivityNotFoundException) {
            Logger.error(t)
            Toast.makeText(fragment.activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Start intent from activity. Shows message in case activity was not found
     */
    fun startFromActivity(activity: Activity, intent: Intent) {
        // Activity starts always use the controller's own request code (50 unless set in the
        // constructor), so their results reach the dispatcher rather than a per-code listener.
        Logger.log("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (t: ActivityNotFoundException) {
            Logger.error(t)
            Toast.makeText(activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Start intent from fragment with default request code
     */
    fun startFromFragmentDefault(fragment: Fragment, intent: Intent) {
        startFromFragment(requestCode, fragment, intent)
    }

    companion object {
        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>): ActivityResult {
            var result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            // Only RESULT_OK counts as success; cancel and custom result codes all give false,
            // with the raw code kept in resultCode.
            result.success = Activity.RESULT_OK == resultCode
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }
}
