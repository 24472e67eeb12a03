package theme.attributes

/**
 * The window's insets that the HUD keeps free: the top inset (status bar) and the bottom one
 * (navigation bar). Nothing in the app reports insets, so both stay 0.
 */
class ScreenInsets {
    var top = 0f
    var bottom = 0
}
