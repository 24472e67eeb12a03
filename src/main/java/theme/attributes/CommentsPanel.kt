package theme.attributes

/**
 * The comments panel over the landscape that the landscape actions' comments button opens. No such
 * panel is shown anywhere in the code (comments are shown only inside the landscape card), so
 * open shows nothing (README).
 */
object CommentsPanel {
    fun open(animate: Boolean) {
    }
}
