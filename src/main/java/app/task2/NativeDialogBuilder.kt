package app.task2

import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox

/**
 * A prompt of the native window that a guide fills: a message, an image, a positive button and
 * an optional checkbox, with callbacks for the button, the checkbox and cancelling. [show] puts it
 * in a plain Android alert on [context] (the window's activity), the checkbox below the message;
 * the image's art is not in the project, so its name is only kept. With no context nothing is shown.
 */
class NativeDialogBuilder(private val context: Context? = null) {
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

    fun show() {
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(isCancelable)
            .setOnCancelListener { onCancel?.invoke() }
            .setPositiveButton(positiveButtonText) { _, _ -> onPositive?.invoke() }
        if (isCheckboxVisible) {
            val checkBox = CheckBox(context)
            checkBox.text = checkboxText
            checkBox.isChecked = checked
            checkBox.setOnCheckedChangeListener { _, value ->
                checked = value
                onCheckedChange?.invoke()
            }
            builder.setView(checkBox)
        }
        builder.show()
    }
}
