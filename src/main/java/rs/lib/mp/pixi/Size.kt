package rs.lib.mp.pixi

/** A width and a height, in pixels. */
class Size(var width: Float = 0f, var height: Float = 0f) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())

    override fun toString(): String = "Size(width=$width, height=$height)"
}
