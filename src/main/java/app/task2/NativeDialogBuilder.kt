package app.task2

/**
 * A prompt of the native window that a guide fills: a message, an image, a positive button and
 * an optional checkbox, with callbacks for the button, the checkbox and cancelling. How the window
 * shows such a prompt is shown nowhere in the code, so [show] shows nothing: the prompt is never
 * shown and its callbacks never run (README, as app.promo.PromoBase).
 */
class NativeDialogBuilder {
    var message: String? = null
        private set
    var positiveButtonText: String? = null
        private set
    var imageName: String? = null
        private set
    var checkboxText: String? = null
        private set
    var isCheckboxVisible = false
        private set
    var isCancelable = false
        private set
    private var checked = false
    private var onPositive: (() -> Unit)? = null
    private var onCheckedChange: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    fun setMessage(value: String?) {
        message = value
    }

    fun setPositiveButtonText(value: String?) {
        positiveButtonText = value
    }

    fun setImageName(value: String?) {
        imageName = value
    }

    fun setCheckboxVisible(value: Boolean) {
        isCheckboxVisible = value
    }

    fun setCheckboxText(value: String?) {
        checkboxText = value
    }

    fun setCancelable(value: Boolean) {
        isCancelable = value
    }

    fun setOnPositive(callback: () -> Unit) {
        onPositive = callback
    }

    fun setOnCheckedChange(callback: () -> Unit) {
        onCheckedChange = callback
    }

    fun setOnCancel(callback: () -> Unit) {
        onCancel = callback
    }

    fun isChecked(): Boolean = checked

    /** Shows the prompt: no view of it is shown anywhere, so nothing is shown. */
    fun show() {
    }
}
