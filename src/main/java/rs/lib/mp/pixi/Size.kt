package rs.lib.mp.pixi

/** A width and a height, in pixels. */
class Size(@JvmField var width: Float = 0f, @JvmField var height: Float = 0f) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())

    fun set(s: Size) {
        width = s.width
        height = s.height
    }

    override fun toString(): String = "Size(width=$width, height=$height)"
}
