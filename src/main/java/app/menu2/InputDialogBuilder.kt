package app.menu2

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import i18n.Localizer

/**
 * A dialog with one text field: OK hands its text to onConfirmed, and any dismissal calls
 * onDismissed.
 */
class InputDialogBuilder(private val activity: Activity) {
    var onConfirmed: ((String) -> Unit)? = null
    var onDismissed: (() -> Unit)? = null

    /** inputType is an android.text.InputType value for the field. */
    fun build(title: String, hint: String, text: String, inputType: Int): AlertDialog {
        val input = EditText(activity)
        input.inputType = inputType
        input.hint = hint
        input.setText(text)
        input.setSelection(text.length)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setView(input)
        builder.setPositiveButton("OK") { _, _ -> onConfirmed?.invoke(input.text.toString()) }
        builder.setNegativeButton(Localizer.translate("Cancel"), null)
        val dialog = builder.create()
        dialog.setOnDismissListener { onDismissed?.invoke() }
        return dialog
    }
}
