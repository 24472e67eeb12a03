package rs.lib.mp.pixi

/**
 * A solid rectangle of width x height, drawn by the batch renderer as one quad; each of its four
 * corners (top left, top right, bottom right, bottom left) has its own colour and alpha.
 */
open class ColorRectangle : DisplayObject(), Sizable {
    /** Quads of one group are batched together. */
    @JvmField
    var groupId = -1

    private var stateKey = 0

    /** Corner coordinates x, y of the four corners. */
    val vertices = FloatArray(8)

    /** r, g, b, a in 0..1 of the four corners. */
    val vertexColors = FloatArray(16) { 1f }

    init {
        isRenderable = true
    }

    override var width = 0f
        set(value) {
            field = value
            updateVertices()
        }

    override var height = 0f
        set(value) {
            field = value
            updateVertices()
        }

    override fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /** Same colour on all four corners, keeping their alphas. */
    override var color: Int = 0xFFFFFF
        set(value) {
            field = value
            for (i in 0..3) setVertexRgba(i, value, vertexColors[i * 4 + 3])
        }

    fun getStateKey(): Int = stateKey

    fun setVertexArgb(vertex: Int, argb: Int) {
        setVertexRgba(vertex, argb, (argb ushr 24) / 255f)
    }

    fun setVertexRgba(vertex: Int, rgb: Int, alpha: Float) {
        val i = vertex * 4
        vertexColors[i] = (rgb shr 16 and 0xFF) / 255f
        vertexColors[i + 1] = (rgb shr 8 and 0xFF) / 255f
        vertexColors[i + 2] = (rgb and 0xFF) / 255f
        vertexColors[i + 3] = alpha
    }

    private fun updateVertices() {
        vertices[2] = width
        vertices[4] = width
        vertices[5] = height
        vertices[7] = height
    }
}
