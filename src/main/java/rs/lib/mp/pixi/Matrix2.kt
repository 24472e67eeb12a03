package rs.lib.mp.pixi

/** Matrix helpers; callers reach them as Matrix2 or Matrix2.Matrix2DFactory. */
typealias Matrix2 = Matrix2DFactory

/**
 * Matrices held in 16 floats. A 2D affine transform uses the first six as the rows (a b c) and
 * (d e f) of x' = a x + b y + c, y' = d x + e y + f; the 4x4 ones are column-major for GL.
 */
object Matrix2DFactory {
    val Matrix2DFactory: Matrix2DFactory get() = this

    /** A 4x4 identity. */
    fun create(): FloatArray {
        val m = FloatArray(16)
        android.opengl.Matrix.setIdentityM(m, 0)
        return m
    }

    /** Writes the inverse of the affine transform [src] into [dst] as a 4x4 matrix (row-major). */
    fun invert(src: FloatArray, dst: FloatArray) {
        val det = src[0] * src[4] - src[1] * src[3]
        dst.fill(0f)
        dst[0] = src[4] / det
        dst[1] = -src[1] / det
        dst[3] = (src[1] * src[5] - src[4] * src[2]) / det
        dst[4] = -src[3] / det
        dst[5] = src[0] / det
        dst[7] = (src[3] * src[2] - src[0] * src[5]) / det
        dst[10] = 1f
        dst[15] = 1f
    }

    fun transpose(dst: FloatArray, dstOffset: Int, src: FloatArray, srcOffset: Int) {
        android.opengl.Matrix.transposeM(dst, dstOffset, src, srcOffset)
    }

    /** result = lhs x rhs, 4x4 */
    fun multiply(result: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        android.opengl.Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0)
    }

    /** The 2D affine helpers below right-multiply [m] (rows a b c / d e f) by one step. */
    fun setIdentity(m: FloatArray) {
        m[0] = 1f; m[1] = 0f; m[2] = 0f
        m[3] = 0f; m[4] = 1f; m[5] = 0f
    }

    fun translate(m: FloatArray, x: Float, y: Float) {
        m[2] += m[0] * x + m[1] * y
        m[5] += m[3] * x + m[4] * y
    }

    fun scale(m: FloatArray, sx: Float, sy: Float) {
        m[0] *= sx; m[3] *= sx
        m[1] *= sy; m[4] *= sy
    }

    fun rotate(m: FloatArray, sin: Float, cos: Float) = concat(m, cos, -sin, sin, cos)

    /** Rotation [rotation] of the x axis, the y axis turned [skew] further (radians). */
    fun skew(m: FloatArray, rotation: Float, skew: Float) {
        val r = rotation.toDouble()
        val s = (rotation + skew).toDouble()
        concat(m, kotlin.math.cos(r).toFloat(), -kotlin.math.sin(s).toFloat(), kotlin.math.sin(r).toFloat(), kotlin.math.cos(s).toFloat())
    }

    private fun concat(m: FloatArray, a: Float, b: Float, d: Float, e: Float) {
        val m0 = m[0]; val m1 = m[1]; val m3 = m[3]; val m4 = m[4]
        m[0] = m0 * a + m1 * d; m[1] = m0 * b + m1 * e
        m[3] = m3 * a + m4 * d; m[4] = m3 * b + m4 * e
    }
}
