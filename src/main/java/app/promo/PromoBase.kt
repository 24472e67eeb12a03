package app.promo

import android.app.AlertDialog
import android.content.Context
import app.util.Clock

/**
 * A promo card of the native window: a subtitle, a hint, a note, a status (button) text and a tag, with
 * callbacks for when it was shown and when it was dismissed. [render] puts it in a plain Android alert
 * on [context] (the window's activity), on the main thread, as message.MessageBuilder: the subtitle
 * as its title, the hint and the note as its text, the status text as its button; showing it runs
 * the shown callback, and its closing (the button's too) the dismissed one. With no context nothing
 * is shown.
 */
open class PromoBase(private val context: Context? = null) {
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

    /** Shows the card (see above). */
    open fun render() {
        val context = context ?: return
        // Shown after the caller has set the card up (a guide keeps it once render returns).
        Clock.mainThread().enqueue {
            val text = listOfNotNull(hint, note).joinToString("\n\n")
            AlertDialog.Builder(context)
                .setTitle(subtitle)
                .setMessage(text)
                .setPositiveButton(statusText, null)
                .setOnDismissListener { onDismissed?.invoke() }
                .show()
            shown = true
            onShown?.invoke()
        }
    }

    /** Starts the card's countdown to its next showing. */
    fun start() {
        started = true
    }

    fun isStarted(): Boolean = started

    fun wasShown(): Boolean = shown

    /** A card that was shown has had its turn: its closing (once) counts toward its next showing. */
    fun isCooldownOver(): Boolean = shown
}
