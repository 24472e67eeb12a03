package app.ui.event

import app.permission2.PermissionType
import app.permission2.ResultHandler

/**
 * A view model's request for permissions, handed to its screen: the screen asks the system on
 * requestCode and passes the answer to callback.
 */
class PermissionRequest(val permissions: Array<PermissionType>) {
    constructor(permission: PermissionType) : this(arrayOf(permission))

    var requestCode: Int = 0
    var message: String? = null
    var callback: ResultHandler? = null

    /** A copy whose code a host may remap without touching the sender's request. */
    fun copy(): PermissionRequest {
        val result = PermissionRequest(permissions)
        result.requestCode = requestCode
        result.message = message
        result.callback = callback
        return result
    }
}
