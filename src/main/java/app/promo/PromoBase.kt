package app.promo

/**
 * A promo card of the native window: a subtitle, a hint, a note, a status (button) text and a tag, with
 * callbacks for when it was shown and when it was dismissed. How the card looks and when the
 * window shows it are shown nowhere in the code, so [render] shows nothing: the card is never
 * shown, its callbacks never run and [wasShown] stays false (README).
 */
open class PromoBase {
    var subtitle: String? = null
        private set
    var hint: CharSequence? = null
        private set
    var note: CharSequence? = null
        private set
    var statusText: String? = null
        private set
    var tag: String? = null
        private set
    private var onShown: (() -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null
    private var shown = false
    private var started = false

    fun setSubtitle(value: String?) {
        subtitle = value
    }

    fun setHint(value: CharSequence?) {
        hint = value
    }

    fun setNote(value: CharSequence?) {
        note = value
    }

    fun setStatusText(value: String?) {
        statusText = value
    }

    fun setTag(value: String?) {
        tag = value
    }

    fun setOnShown(callback: () -> Unit) {
        onShown = callback
    }

    fun setOnDismissed(callback: () -> Unit) {
        onDismissed = callback
    }

    /** Shows the card: no view of it is shown anywhere, so nothing is shown. */
    open fun render() {
    }

    /** Starts the card's countdown to its next showing. */
    fun start() {
        started = true
    }

    fun isStarted(): Boolean = started

    fun wasShown(): Boolean = shown

    /** A card that was never shown has no cooldown running. */
    fun isCooldownOver(): Boolean = !shown
}
