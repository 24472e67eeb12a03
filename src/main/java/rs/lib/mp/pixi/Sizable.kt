package rs.lib.mp.pixi

/** A display object whose width and height can be set. */
interface Sizable {
    var width: Float
    var height: Float

    fun setSize(width: Float, height: Float)
}
