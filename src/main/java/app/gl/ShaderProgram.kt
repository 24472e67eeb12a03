/*
 * Loads a GLSL file holding both stages, splices in its #include files, prefixes version and macro
 * lines, then compiles and links a GL program. The constructor reads the file and calls build.
 * build prepares the two sources and calls recompile, which creates the program, caches a few
 * uniform locations and leaves no program in use. bind and the uniform setters need the GL context
 * current and a linked program. renderer.drawCount holds the id last passed to glUseProgram, so
 * bind can skip repeat calls; release deletes the program and resets that shared value.
 */
package app.gl

import android.opengl.GLES20
import app.util.BuildConfig
import gpu.GpuInfo
import report.ErrorReporter
import rs.core.file.FileLoader
import rs.core.severe
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.Stage2

class ShaderProgram(
    val renderer: Stage2,
    val filePath: String,
    macros: Set<String>,
) {
    var macros: Set<String> = macros
        private set
    private var programId: Int = 0
    private var linked = false
    private var errorLog: String? = null
    /**
     * Attribute slots 0 to 7 get the names attrib0 to attrib7 before each link.
     */
    private val attributeCount = 8
    /**
     * Sampler uniforms tex0 to tex7 are set to texture units 0 to 7 after each link.
     */
    private val textureCount = 8
    private var vertexSource: String = ""
    private var fragmentSource: String = ""
    /**
     * Filled only after a successful link; GL gives -1 for a name the program does not use.
     */
    private val uniformLocations = IntArray(3) // MV matrix, color, custom data

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    init {
        val raw = FileLoader.readText("assets://$filePath")
        if (raw == null) {
            severe("Can't find shader file: $filePath")
            ErrorReporter.setString("fileName", filePath)
            ErrorReporter.logException(IllegalStateException("Can't find shader file"))
        } else {
            // The text before the literal [FS] marker is the vertex stage and the rest is the
            // fragment stage; limit 2 splits only at the first marker. Without a marker nothing is
            // compiled and isLinked stays false.
            val parts = raw.split(Regex("\\[FS]"), limit = 2)
            if (parts.size == 2) {
                // Includes resolve against the main file's folder, e.g. "water/sea.glsl" gives
                // "water" and a bare "sea.glsl" gives an empty folder.
                val baseDir = filePath.substringBeforeLast('/', "")
                vertexSource = resolveIncludes(parts[0], baseDir)
                fragmentSource = resolveIncludes(parts[1], baseDir)
                val set = macros
                build(set)
            }
        }
    }

    val isLinked: Boolean get() = linked

    // ── Include resolution ────────────────────────────────────────────────────

    private fun resolvePath(base: String, included: String): String {
        var dir = base.trimEnd('/')
        // A leading slash is dropped, so an include is always taken relative to base; once dir is
        // empty, further "../" have no effect.
        var fileName = included.trimStart('/')
        // Each leading "../" drops one folder from dir, e.g. base "a/b" with "../c.glsl" gives
        // "a/c.glsl".
        while (fileName.startsWith("../")) {
            fileName = fileName.substring(3)
            dir = dir.substringBeforeLast('/', "")
        }
        return if (dir.isEmpty()) fileName else "$dir/$fileName"
    }

    /**
     * Replaces the first #include directive, from the keyword through the closing '>', with the
     * file's text, and repeats. Because each pass rescans from the start, includes inside included
     * text are expanded too, but against the same baseDir. On a missing file the directive stays
     * in place and the text is returned as it stands.
     */
    private fun resolveIncludes(source: String, baseDir: String): String {
        var s = source
        while (true) {
            val start = s.indexOf("#include")
            if (start == -1) return s
            val pathStart = s.indexOf('<', start) + 1
            val pathEnd = s.indexOf('>', pathStart)
            val includePath = s.subSequence(pathStart, pathEnd).toString()
            val resolved = resolvePath(baseDir, includePath)
            val content = FileLoader.readText("assets://$resolved")
            if (content == null) {
                severe("Preprocessor: Can't find shader file: $resolved")
                ErrorReporter.setString("fileName", resolved)
                ErrorReporter.logException(IllegalStateException("Preprocessor: Can't find shader file"))
                return s
            }
            s = s.replaceRange(start, pathEnd + 1, content) as String
        }
    }

    // ── Uniform location (debug-logged) ──────────────────────────────────────

    private fun findUniformLocation(name: String): Int {
        val loc = GLES20.glGetUniformLocation(programId, name)
        // Only debug builds log an unknown name; the -1 is still passed on, and GL ignores uniform
        // calls at location -1.
        if (BuildConfig.DEBUG && loc < 0) {
            severe("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
        }
        return loc
    }

    // ── Shader compilation ────────────────────────────────────────────────────

    private fun compileShader(type: Int, source: String): Boolean {
        var success = true
        val compileStatus = IntArray(1)
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            // errorLog keeps only the latest failed compile log.
            errorLog = log
            val kind = if (type == GLES20.GL_VERTEX_SHADER) "Vertex" else "Fragment"
            severe("$kind shader \"$filePath\" compilation failed:")
            severe(log)
            ErrorReporter.put("isGlContextBound", renderer.isFrameAllowed)
            ErrorReporter.setString("fileName", filePath)
            ErrorReporter.setString("macros", joinMacros())
            ErrorReporter.setString("errorLog", log)
            ErrorReporter.logException(IllegalStateException("Shader compilation failed"))
            success = false
        }
        // The shader is attached even after a failed compile. Deleting it here only marks it,
        // since GL keeps an attached shader until it is detached or its program is deleted.
        GLES20.glAttachShader(programId, shader)
        GLES20.glDeleteShader(shader)
        return success
    }

    // ── Recompile ─────────────────────────────────────────────────────────────

    private fun recompile(vertexSrc: String, fragmentSrc: String) {
        // GL calls need the context current; otherwise the old program and state are left as they
        // are.
        if (renderer.isFrameAllowed) {
            if (BuildConfig.DEBUG) GlTypes.logGlError("before Shader.recompile()")
            // Deletes any previous program and clears linked before a new one is created.
            release()
            programId = GLES20.glCreateProgram()
            var ok = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
            // Bind attribute locations before fragment compilation
            for (i in 0 until attributeCount) {
                // Attribute bindings take effect at the next glLinkProgram, so they must come
                // before it.
                GLES20.glBindAttribLocation(programId, i, "attrib$i")
            }
            if (!compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)) ok = false
            val linkStatus = IntArray(1)
            GLES20.glLinkProgram(programId)
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GLES20.GL_TRUE) {
                // When a stage already failed, its compile error was reported, so the resulting
                // link failure is not reported again.
                if (ok) {
                    val log = GLES20.glGetProgramInfoLog(programId)
                    severe("Shader $filePath linkage failed:")
                    severe(log)
                    ErrorReporter.setString("fileName", filePath)
                    ErrorReporter.setString("macros", joinMacros())
                    ErrorReporter.logException(IllegalStateException(log))
                }
                GLES20.glDeleteProgram(programId)
                programId = 0
            } else {
                // glUniform1i needs the program in use, hence bind here and glUseProgram(0)
                // afterwards.
                bind()
                // Bind sampler uniforms to texture slots
                for (i in 0 until textureCount) {
                    val loc = GLES20.glGetUniformLocation(programId, "tex$i")
                    if (loc >= 0) GLES20.glUniform1i(loc, i)
                }
                // Cache well-known uniforms
                uniformLocations[0] = GLES20.glGetUniformLocation(programId, "uMVMatrix")
                uniformLocations[1] = GLES20.glGetUniformLocation(programId, "uColor")
                uniformLocations[2] = GLES20.glGetUniformLocation(programId, "uData")
                GLES20.glUseProgram(0)
                // Nothing is in use now, so the recorded id is reset and the next bind calls
                // glUseProgram again.
                renderer.drawCount = 0
                // The link can succeed while a stage failed to compile; linked then stays false.
                linked = ok
                if (BuildConfig.DEBUG) GlTypes.logGlError("Shader.recompile()")
            }
        } else {
            severe("Shader.recompile() - gl context not bound")
        }
    }

    // ── Bind ──────────────────────────────────────────────────────────────────

    fun bind() {
        // Skips glUseProgram when this id is already recorded as current; id 0 means no program.
        if (renderer.drawCount != programId) {
            GLES20.glUseProgram(programId)
            renderer.drawCount = programId
            if (BuildConfig.DEBUG) GlTypes.logGlError("Shader.bind()")
        }
    }

    // ── Build ─────────────────────────────────────────────────────────────────

    fun joinMacros(): String = macros.joinToString("") { "$it " }

    fun build(macros: Set<String>) {
        // The stored set is also what ShaderCache compares against when it matches this program.
        this.macros = macros
        val parts = arrayOf(vertexSource, fragmentSource)
        val gpuModel = GpuInfo.current()
        var preamble = ""
        for (m in macros) {
            preamble += "#define $m\n"
        }
        // GPU_YEAR is defined only when GpuInfo reports a model whose year is above 1950.
        if (gpuModel != null && gpuModel.year > 1950) {
            preamble += "#define GPU_YEAR ${gpuModel.year}\n"
        }
        parts[0] = preamble + parts[0]
        parts[1] = preamble + parts[1]
        // Prefixes are added inside out so #version ends on the first line, as GLSL requires. For
        // GL 3 the vertex text becomes "#version 300 es", the attribute and varying defines, the
        // macro lines, then the source. The defines let GLSL 100 keywords compile as GLSL 300 es.
        if (GlCapabilities.INSTANCE.getGlMajorVersion() == 3) {
            parts[0] = "#define attribute in\n#define varying out\n" + parts[0]
            parts[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + parts[1]
            parts[0] = "#version 300 es\n" + parts[0]
            parts[1] = "#version 300 es\n" + parts[1]
        } else {
            // On GL 2 the fragment stage maps texture and textureLod to texture2D, so sources may
            // use the newer names.
            parts[1] = "#define texture texture2D\n#define textureLod texture2D\n" + parts[1]
            parts[0] = "#version 100\n" + parts[0]
            parts[1] = "#version 100\n" + parts[1]
        }
        recompile(parts[0], parts[1])
    }

    // ── Release ───────────────────────────────────────────────────────────────

    fun release() {
        // Without a current context the GL delete is skipped, but the id, drawCount and linked are
        // still cleared.
        if (programId != 0 && renderer.isFrameAllowed) {
            GLES20.glDeleteProgram(programId)
        }
        programId = 0
        renderer.drawCount = 0
        linked = false
    }

    // ── Uniform setters ───────────────────────────────────────────────────────

    fun setFloatUniform(name: String, value: Float) {
        // Setters act on whichever program is in use, so bind must come first; each named setter
        // looks up its location on every call.
        GLES20.glUniform1f(findUniformLocation(name), value)
    }

    fun setIntUniform(name: String, value: Int) {
        GLES20.glUniform1i(findUniformLocation(name), value)
    }

    fun setMatrix2Uniform(name: String, data: FloatArray, count: Int) {
        // count is the number of matrices read from data, starting at offset 0.
        GLES20.glUniformMatrix2fv(findUniformLocation(name), count, false, data, 0)
    }

    fun setMatrix4ByIndex(index: Int, data: FloatArray, count: Int) {
        // Index 0, 1 and 2 select uMVMatrix, uColor and uData as cached at the last link.
        GLES20.glUniformMatrix4fv(uniformLocations[index], count, false, data, 0)
    }

    fun setMatrix4Uniform(name: String, data: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(findUniformLocation(name), count, false, data, 0)
    }

    fun setVec2Uniform(name: String, data: FloatArray, count: Int) {
        GLES20.glUniform2fv(findUniformLocation(name), count, data, 0)
    }

    fun setVec3Uniform(name: String, data: FloatArray, count: Int) {
        GLES20.glUniform3fv(findUniformLocation(name), count, data, 0)
    }

    fun setVec4ByIndex(index: Int, data: FloatArray, count: Int) {
        // Uses the same indices as setMatrix4ByIndex; the location is -1 if that uniform is
        // absent.
        GLES20.glUniform4fv(uniformLocations[index], count, data, 0)
    }

    fun setVec4Uniform(name: String, data: FloatArray, count: Int) {
        GLES20.glUniform4fv(findUniformLocation(name), count, data, 0)
    }
}
