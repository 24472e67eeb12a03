package ui

import app.data.Bundle2

/**
 * What a started screen hands back to the model: the request code it was started with, its result
 * code, the returned data uri with its mime type, and the extras.
 */
class ActivityResult(val requestCode: Int, val resultCode: Int) {
    var data: String? = null
    var mimeType: String? = null
    var extras = Bundle2()

    /**
     * The same result under another request code, for handing it on to a flow that expects its own.
     */
    fun withCode(requestCode: Int): ActivityResult {
        val result = ActivityResult(requestCode, resultCode)
        result.data = data
        result.mimeType = mimeType
        result.extras = extras
        return result
    }
}
