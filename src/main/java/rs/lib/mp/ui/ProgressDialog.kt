package rs.lib.mp.ui

/**
 * A dialog that tells the user to wait, with a title and a message, until it is dismissed.
 */
abstract class ProgressDialog {
    abstract fun setTitle(title: String)

    abstract fun setMessage(message: String)

    abstract fun show()

    abstract fun dismiss()
}

typealias Layout = ProgressDialog
typealias LayoutView = ProgressDialog
