package rs.lib.mp.ui

/**
 * A button of an alert: its label, and what a tap does (null: the tap only closes the alert).
 */
class DialogButton(val label: String, val action: (() -> Unit)? = null)

typealias PopupButton = DialogButton
typealias ButtonItem = DialogButton
