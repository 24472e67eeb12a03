/*
 * Shares compiled shader programs by reference count, keyed on the pair of file path and macro
 * set. acquire builds a program only on the first request for a pair. release frees the GL program
 * once the last holder returns it.
 */
package app.gl

import rs.lib.mp.pixi.Stage2

class ShaderCache {
    private val shaders = ArrayList<Pair<ShaderProgram, Int>>()

    fun reset() {
        clear()
    }

    fun clear() {
        // Only empties the list; the programs it held are not released here.
        shaders.clear()
    }

    /**
     * Returns true only when the count was 1 and the entry is removed. With afterFrame the GL
     * delete is posted to run after the current frame; otherwise it runs at once. A higher count
     * is lowered by one.
     */
    fun release(shaderProgram: ShaderProgram?, afterFrame: Boolean = false): Boolean {
        if (shaderProgram == null) return false
        val count = shaders.size
        for (i in 0 until count) {
            val entry = shaders[i]
            val (shader, rc) = entry
            if (shader.filePath == shaderProgram.filePath && shader.macros == shaderProgram.macros) {
                if (rc == 1) {
                    if (afterFrame) {
                        shader.renderer.postAfterFrame { releaseShader(entry) }
                    } else {
                        shader.release()
                    }
                    shaders.removeAt(i)
                    return true
                } else {
                    shaders[i] = shaders[i].copy(second = rc - 1)
                }
            }
        }
        return false
    }

    private fun releaseShader(pair: Pair<ShaderProgram, Int>) {
        pair.first.release()
    }

    fun acquire(
        renderer: Stage2,
        filePath: String,
        macros: Set<String> = emptySet(),
    ): ShaderProgram {
        val count = shaders.size
        for (i in 0 until count) {
            if (shaders[i].first.filePath == filePath && shaders[i].first.macros == macros) {
                // A repeat request only raises the count and returns the same program.
                shaders[i] = shaders[i].let { it.copy(second = it.second + 1) }
                return shaders[i].first
            }
        }
        val shader = ShaderProgram(renderer, filePath, macros)
        shaders.add(Pair(shader, 1))
        return shader
    }
}
