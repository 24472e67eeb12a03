/*
 * Runs runtime permission requests for either a fragment or an activity and routes each result
 * back to a handler keyed by request code. Handlers come in two kinds: one-shot callbacks are
 * removed once their result arrives, and default callbacks stay registered until release.
 * requestWithCallback skips the system dialog when everything is already granted. Otherwise the
 * host's request result must be forwarded to handlePermissionsResult, which also logs a location
 * analytics event.
 */
package permissions

import analytics.Analytics
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import formatting.ArrayFormatter
import app.permission2.ResultHandler
import rs.core.p

class PermissionUiController {
    private var fragment: Fragment? = null
    private var activity: Activity? = null
    /**
     * Pending one-shot handlers. At most one can be pending per request code.
     */
    private val callbacks = SparseArray<ResultHandler>()
    /**
     * Handlers that persist across requests and also catch results for codes that have no pending
     * one-shot handler.
     */
    private val defaultCallbacks = SparseArray<ResultHandler>()

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    constructor(activity: Activity) {
        this.activity = activity
    }

    private fun putCallback(requestCode: Int, callback: ResultHandler) {
        // A second request on a code that has not yet received its result throws
        // IllegalStateException.
        check(!this.hasCallback(requestCode)) { "Permission is already being requested on this code, requestCode=$requestCode" }
        this.callbacks.put(requestCode, callback)
    }

    /**
     * After this call requireActivity throws, and any result that arrives later finds no callback
     * and throws.
     */
    fun release() {
        this.fragment = null
        this.activity = null
        this.callbacks.clear()
        this.defaultCallbacks.clear()
    }

    /**
     * The activity wins if both were set. With a fragment this throws when the fragment is not
     * attached.
     */
    fun requireActivity(): Activity = this.activity ?: this.fragment?.requireActivity() ?: throw IllegalStateException("Required value was null.")

    fun hasDefaultCallback(requestCode: Int): Boolean = this.defaultCallbacks[requestCode] != null

    fun hasCallback(requestCode: Int): Boolean = this.callbacks[requestCode] != null

    fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        p("PermissionUiController", "onRequestPermissionsResult: code=" + requestCode)
        // Empty arrays, which the platform can deliver when a request is interrupted, skip the
        // analytics and go straight to the callback.
        if (permissions.isNotEmpty()) {
            // Location counts as allowed if any of the location permissions was granted
            var locationGranted = false
            var isLocationRequest = false
            for (i in permissions.indices) {
                val permission = permissions[i]
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION || permission == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    isLocationRequest = true
                    // grantResults is read at the same index as permissions, so both arrays must
                    // have the same length.
                    locationGranted = locationGranted || grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
            }
            if (isLocationRequest) {
                Analytics.logEvent(if (locationGranted) "geo_location_access_allowed" else "geo_location_access_denied", null)
            }
        }
        // A one-shot handler takes priority over the default handler and is consumed here. A
        // default handler is left in place for later results.
        var callback = this.callbacks[requestCode]
        if (callback != null) {
            this.callbacks.remove(requestCode)
        } else {
            callback = this.defaultCallbacks[requestCode]
        }
        checkNotNull(callback) { "callback not found for code, requestCode=$requestCode" }
        callback.handleResult(grantResults)
    }

    fun registerDefaultCallback(requestCode: Int, callback: ResultHandler?) {
        // Each code can be registered only once, and never while a one-shot handler for that code
        // is pending.
        require(this.defaultCallbacks[requestCode] == null) { "Default callback already registered for $requestCode" }
        require(this.callbacks[requestCode] == null) { "Callback already registered for $requestCode" }
        this.defaultCallbacks.put(requestCode, callback)
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        p("PermissionUiController", "requestPermissions: code=" + requestCode + ", perm=%" + ArrayFormatter.format(permissions))
        // Only codes with a registered default can use this overload, and that default then
        // receives the result.
        val callback = this.defaultCallbacks[requestCode] ?: throw IllegalStateException("No default callback for request code $requestCode")
        requestWithCallback(requestCode, permissions, callback)
    }

    fun requestWithCallback(requestCode: Int, permissions: Array<String>, callback: ResultHandler) {
        p("PermissionUiController", "requestPermissions: code=" + requestCode + ", perm=" + ArrayFormatter.format(permissions))
        val results = IntArray(permissions.size)
        // Starts true, so an empty permissions array counts as all granted and the callback runs
        // immediately with an empty array.
        var allChecked = true
        for (i in permissions.indices) {
            val permission = permissions[i]
            results[i] = ContextCompat.checkSelfPermission(this.requireActivity(), permission)
            var checked = results[i] == PackageManager.PERMISSION_GRANTED
            if (allChecked && checked) {
                checked = true
            } else {
                checked = false
            }
            // Once any permission is not granted, allChecked stays false for the rest of the loop.
            // For example, the results granted, denied, granted end with false.
            allChecked = checked
        }
        if (allChecked) {
            // The callback runs synchronously and no system request is made.
            callback.handleResult(results)
        } else {
            // When a default exists for this code, the passed callback is not stored, and the
            // default receives the system result instead.
            if (this.defaultCallbacks[requestCode] == null) {
                this.putCallback(requestCode, callback)
            }
            // Only the host that was set through a constructor is non-null, so one of these two
            // calls does nothing.
            this.fragment?.requestPermissions(permissions, requestCode)
            this.activity?.requestPermissions(permissions, requestCode)
        }
    }
}
