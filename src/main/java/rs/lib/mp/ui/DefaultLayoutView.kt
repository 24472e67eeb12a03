/*
 * Adapts the platform's progress dialog to the ProgressDialog base class: the title, message, show
 * and dismiss calls each go straight to the one dialog built with the given context.
 */
package rs.lib.mp.ui

import android.content.Context

/**
 * The Android progress dialog: a spinner with the title and message.
 */
@Suppress("DEPRECATION")
class DefaultLayoutView(context: Context) : ProgressDialog() {
    private val dialog = android.app.ProgressDialog(context)

    init {
        dialog.isIndeterminate = true
        // Not cancelable, so back or an outside tap leaves it up and only dismiss closes it.
        dialog.setCancelable(false)
    }

    override fun setTitle(title: String) {
        dialog.setTitle(title)
    }

    override fun setMessage(message: String) {
        dialog.setMessage(message)
    }

    override fun show() {
        dialog.show()
    }

    override fun dismiss() {
        dialog.dismiss()
    }
}
