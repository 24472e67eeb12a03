package app.gl

import android.opengl.GLES20
import android.opengl.GLU
import rs.core.severe

/** GL type constants and error checks. */
object GlTypes {
    @JvmField
    val instance: GlTypes = this

    val floatType = GLES20.GL_FLOAT
    val byteType = GLES20.GL_UNSIGNED_BYTE
    val shortType = GLES20.GL_UNSIGNED_SHORT

    fun floatType(): Int = GLES20.GL_FLOAT

    fun unsignedShortType(): Int = GLES20.GL_UNSIGNED_SHORT

    fun unsignedByteType(): Int = GLES20.GL_UNSIGNED_BYTE

    /** The pixel type of the textures' uploads (bytes). */
    fun textureType(): Int = GLES20.GL_UNSIGNED_BYTE

    /** Reports and clears the pending GL error, if any. */
    fun logGlError(where: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) severe("GL error $error (${GLU.gluErrorString(error)}) at $where")
    }

    fun checkGlError(where: String) = logGlError(where)
}
