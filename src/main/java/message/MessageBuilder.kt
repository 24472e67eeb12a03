package message

import android.app.AlertDialog
import android.content.Context
import app.util.Clock
import rs.lib.mp.ui.DialogButton

/**
 * A message of the native window: a title, a text with details, a tag, buttons (an alert's) and a
 * dismiss callback. [show] puts it in a plain Android alert on [context] (the window's activity):
 * the text, then the details; the first button is the positive one, the second the negative, the
 * third the neutral one; [setOnDismiss]'s callback runs when the alert closes. With no context (a
 * window with no activity) nothing is shown.
 */
class MessageBuilder(private val context: Context? = null) {
    var title: String? = null
        private set
    var text: String? = null
    var details: String? = null
        private set
    var tag: String? = null
        private set
    private var onDismiss: ((MessageBuilder) -> Unit)? = null
    val buttons = ArrayList<DialogButton>()

    fun setTitle(value: String?) {
        title = value
    }

    fun setMessage(value: String?) {
        text = value
    }

    fun setDetails(value: String?) {
        details = value
    }

    fun setTag(value: String?) {
        tag = value
    }

    fun addButton(button: DialogButton) {
        buttons.add(button)
    }

    fun setOnDismiss(callback: (MessageBuilder) -> Unit) {
        onDismiss = callback
    }

    fun show() {
        val context = context ?: return
        // A caller on the GL thread (the egg hunt's badge) has it shown on the main thread, where dialogs live.
        Clock.mainThread().post {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(listOfNotNull(text, details).joinToString("\n\n"))
                .setOnDismissListener { onDismiss?.invoke(this) }
            buttons.getOrNull(0)?.let { b -> builder.setPositiveButton(b.label) { _, _ -> b.action?.invoke() } }
            buttons.getOrNull(1)?.let { b -> builder.setNegativeButton(b.label) { _, _ -> b.action?.invoke() } }
            buttons.getOrNull(2)?.let { b -> builder.setNeutralButton(b.label) { _, _ -> b.action?.invoke() } }
            builder.show()
        }
    }
}
