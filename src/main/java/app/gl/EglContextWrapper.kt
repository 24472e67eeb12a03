package app.gl

import android.opengl.EGL14
import android.opengl.EGLContext

/** The EGL context a renderer's GL objects were made in; they are gone once another one is current. */
class EglContextWrapper(val context: EGLContext) {
    fun isContextLost(): Boolean = EGL14.eglGetCurrentContext() != context
}
