/*
 * Reads the current OpenGL ES context once, in initialize, and keeps its major version, anisotropy
 * limit, maximum texture size, half-float support and vertex-array support in static fields that
 * the INSTANCE getters return. initialize must run while a GL context is current on the calling
 * thread, since every value comes from GLES20 queries; until then, and after reset, the getters
 * give the defaults the fields start with. It also passes the renderer and version strings to
 * gpu.GpuInfo.update. Extension support is decided by substring matches on the extension string.
 */
package rs.lib.mp.pixi;

import app.gl.GlTypes;

import android.opengl.GLES20;

import rs.core.MpLoggerKt;

/** Runtime OpenGL capability detection. */
public final class GlCapabilities {
    public static final GlCapabilities INSTANCE = new GlCapabilities();

    /**
     * Static, so the singleton's getters and the static reset share one copy.
     */
    private static int glMajorVersion = 2;
    private static int maxAnisotropy = 1;
    private static int maxTextureSize = 0;
    private static boolean halfFloatSupported = false;
    private static boolean vertexArraySupported = false;

    private GlCapabilities() {
    }

    /** Initializes OpenGL capabilities - call after GL context is ready. */
    public void initialize() {
        GlTypes gl = GlTypes.INSTANCE;
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // No field has changed yet, so this throw leaves every capability as it was.
        if (extensions == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        if (version == null) {
            version = "2.0";
        }
        gpu.GpuInfo.update(GLES20.glGetString(GLES20.GL_RENDERER), version);
        // Only the substring "OpenGL ES 3." gives 3: "OpenGL ES 3.2 ..." yields 3, while the "2.0"
        // fallback or any other string yields 2.
        if (version.contains("OpenGL ES 3.")) {
            glMajorVersion = 3;
        } else {
            glMajorVersion = 2;
        }
        MpLoggerKt.log("glVersion=" + glMajorVersion);

        if (extensions.contains("filter_anisotropic")) {
            float[] values = new float[1];
            // 34047 is GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
            GLES20.glGetFloatv(34047, values, 0);
            // Truncates, then caps at 8: a reported 16.0 gives 8, and 4.5 gives 4.
            maxAnisotropy = Math.min((int) values[0], 8);
        } else {
            // 0 here, unlike the 1 that reset and the field start with.
            maxAnisotropy = 0;
        }

        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];

        // ES 3 counts as support for both features, whatever the extension string lists.
        halfFloatSupported = glMajorVersion >= 3 || extensions.contains("color_buffer_half_float");
        vertexArraySupported = glMajorVersion >= 3
                || extensions.contains("OES_vertex_array_object")
                || extensions.contains("ARB_vertex_array_object")
                || extensions.contains("APPLE_vertex_array_object");
    }

    /** Back to the defaults, until initialize() reads the next GL context. */
    public static void reset() {
        glMajorVersion = 2;
        maxAnisotropy = 1;
        maxTextureSize = 0;
        halfFloatSupported = false;
        vertexArraySupported = false;
    }

    public int getGlMajorVersion() {
        return glMajorVersion;
    }

    public int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public boolean isHalfFloatSupported() {
        return halfFloatSupported;
    }

    public boolean isVertexArraySupported() {
        return vertexArraySupported;
    }
}
