package message

/**
 * A message of the native window: a title, a text with details, a tag and a dismiss callback.
 * How the window shows a message is shown nowhere in the code, so, as the promo card
 * (app.promo.PromoBase), [show] shows nothing and the dismiss callback never runs (README).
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

    fun setOnDismiss(callback: (MessageBuilder) -> Unit) {
        onDismiss = callback
    }

    fun show() {
    }
}
