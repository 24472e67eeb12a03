package display

/** A text shadow: its colour and alpha, drawn offset by dx and dy from the text. */
class ShadowStyle(val color: Int, val alpha: Float) {
    var dx = 0f
    var dy = 0f
}
