package ui

/**
 * What a view model asks its screen to show as a dialog or menu: whether it is shown, its title
 * and message, and what the screen calls back when the user accepts, declines or cancels.
 */
open class ButtonState @JvmOverloads constructor(var isVisible: Boolean = false) {
    var title: String? = null
    var message: String? = null
    /** A menu's entries, when it is one. */
    var items: Array<out Any>? = null
    var onAccept: (() -> Unit)? = null
    var onDecline: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
}
