package dialogs

/**
 * A one-button announcement dialog: the texts and image it shows, an optional "don't show again"
 * box, and whether the user acted on it. A subclass builds and shows the platform dialog.
 */
abstract class BaseDialog {
    var caption: String? = null
    var title: String? = null
    @JvmField
    var description: String? = null
    var summary: String? = null
    var buttonText: String? = null
    var isCheckboxVisible = false
    var isCheckboxChecked = false
    var checkboxText: String? = null
    /** The state of the "don't show again" box when the dialog went away. */
    var isNotShowAgain = false
    /** A drawable named in AndroidImages. */
    var imageName: String? = null
    /** A remote jpg in imageFolder that replaces the drawable once loaded. */
    var imageFileName: String? = null
    var imageFolder: String? = null
    var cancelCallback: (() -> Unit)? = null
    /** Set by the button or the image; cancel and dismiss callbacks are skipped then. */
    var isActionTaken = false
        private set
    var shownTime = 0L
        protected set

    open fun getDescription(): CharSequence? = description

    protected fun markSeen() {
        isActionTaken = true
    }

    /** The dialog went away without an action. */
    protected open fun onDismissed() {
    }

    abstract fun show()

    abstract fun hide()
}
