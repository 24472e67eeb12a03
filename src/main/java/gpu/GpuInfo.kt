package gpu

/**
 * The GPU of the GL context, as its driver names it: taken on the GL thread when the GL
 * capabilities are read (GlCapabilities.initialize), unknown before.
 */
class GpuInfo(val renderer: String, val glVersion: Float) {
    /** Release year of the model: the driver's strings don't tell it, so 0 (unknown). */
    val year: Int = 0

    /** Rough strength: the OpenGL ES version the GPU runs, so a GPU below ES 3 scores under 3. */
    fun getScore(): Float = glVersion

    companion object {
        @Volatile
        private var current: GpuInfo? = null

        /** Takes the GL_RENDERER and GL_VERSION strings, such as "OpenGL ES 3.2 V@0502.0". */
        @JvmStatic
        fun update(renderer: String?, version: String?) {
            val v = Regex("""OpenGL ES (\d+\.\d+)""").find(version ?: "")?.groupValues?.get(1)?.toFloat() ?: 2f
            current = GpuInfo(renderer ?: "unknown", v)
        }

        @JvmStatic
        fun current(): GpuInfo? = current

        @JvmStatic
        fun describe(): String {
            val gpu = current ?: return "GPU: unknown\n"
            return "GPU: ${gpu.renderer} (OpenGL ES ${gpu.glVersion})\n"
        }
    }
}
