package rs.lib.mp.pixi

/**
 * A container of a set size: it places its children by that size in layout(), again whenever the
 * size changes.
 */
abstract class SizableContainer : DisplayObjectContainer(), Sizable {
    private var boxWidth = 0f
    private var boxHeight = 0f

    override var width: Float
        get() = boxWidth
        set(value) = setSize(value, boxHeight)

    override var height: Float
        get() = boxHeight
        set(value) = setSize(boxWidth, value)

    override fun setSize(width: Float, height: Float) {
        if (boxWidth == width && boxHeight == height) return
        boxWidth = width
        boxHeight = height
        layout()
    }

    abstract fun layout()
}
