package banner

/**
 * The native window's offer banner that the button guides fill: a title, a subtitle, a message,
 * a badge and a button text, an image, and callbacks for when it was shown, when its button was
 * pressed and when it was closed. How the banner looks and how the window shows it are shown
 * nowhere in the code, so [show] shows nothing: the banner is never shown, its callbacks never
 * run and [isVisible] stays false (README, as app.promo.PromoBase).
 */
class OfferBanner {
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
    /** Whether the banner is on the screen; it never is. */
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

    /** Shows the banner: no view of it is shown anywhere, so nothing is shown. */
    fun show() {
    }

    fun isShown(): Boolean = isVisible

    fun dispose() {
        onShown = null
        onAction = null
        onClose = null
    }
}
