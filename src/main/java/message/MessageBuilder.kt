package message

import rs.lib.mp.ui.DialogButton

/**
 * A message of the native window: a title, a text with details, a tag, buttons (an alert's) and a
 * dismiss callback. How the window shows a message is shown nowhere in the code, so, as the promo
 * card (app.promo.PromoBase), [show] shows nothing and neither the buttons' actions nor the dismiss
 * callback ever run (README).
 */
class MessageBuilder {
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
    }
}
