package banner

import android.app.AlertDialog
import android.content.Context
import app.util.Clock

/**
 * The native window's offer banner that the button guides fill: a title, a subtitle, a message,
 * a badge and a button text, an image, and callbacks for when it was shown, when its button was
 * pressed and when it was closed. [show] puts it in a plain Android alert on [context] (the
 * window's activity), on the main thread, as app.promo.PromoBase: the title as its title, the
 * subtitle, the message and the badge as its text, the button text as its button, which runs the
 * action; its closing runs the close callback. The image is kept only (its art is not in the
 * project). With no context nothing is shown.
 */
class OfferBanner(private val context: Context? = null) {
    var id: String? = null
        private set
    var title: String? = null
        private set
    var subtitle: String? = null
        private set
    var message: String? = null
        private set
    var badgeText: String? = null
        private set
    var buttonText: String? = null
        private set
    var imageName: String? = null
        private set
    var imageUrl: String? = null
        private set
    /** Whether the banner is on the screen. */
    var isVisible = false
        private set
    private var onShown: (() -> Unit)? = null
    private var onAction: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    fun setId(value: String?) {
        id = value
    }

    fun setTitle(value: String?) {
        title = value
    }

    fun setSubtitle(value: String?) {
        subtitle = value
    }

    fun setMessage(value: String?) {
        message = value
    }

    fun setBadgeText(value: String?) {
        badgeText = value
    }

    fun setButtonText(value: String?) {
        buttonText = value
    }

    /** The sole button's text (the banner's button). */
    fun setPositiveButtonText(value: String?) = setButtonText(value)

    fun setImageName(value: String?) {
        imageName = value
    }

    /** [language]: the language the image was made for. */
    fun setImageUrl(url: String?, language: String?) {
        imageUrl = url
    }

    fun setOnShown(callback: () -> Unit) {
        onShown = callback
    }

    fun setOnAction(callback: () -> Unit) {
        onAction = callback
    }

    fun setOnClose(callback: () -> Unit) {
        onClose = callback
    }

    /** Shows the banner (see above). */
    fun show() {
        val context = context ?: return
        Clock.mainThread().enqueue {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(listOfNotNull(subtitle, message, badgeText).joinToString("\n\n"))
                .setPositiveButton(buttonText) { _, _ -> onAction?.invoke() }
                .setOnDismissListener {
                    onClose?.invoke()
                    isVisible = false
                }
                .show()
            isVisible = true
            onShown?.invoke()
        }
    }

    fun isShown(): Boolean = isVisible

    fun dispose() {
        onShown = null
        onAction = null
        onClose = null
    }
}
