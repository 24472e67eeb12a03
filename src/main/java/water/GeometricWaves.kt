/*
 * Renders an animated wave texture by blending two of 64 preloaded PNG frames into one 256×256
 * render target on each call to update. init creates the output and fallback textures, loadFrames
 * starts one load per frame and counts successes down in pendingFrames, and initShader acquires or
 * rebuilds the blending shader; all three must run before update. update draws a full-screen quad
 * into geoWavesData through the shared FrameBuffer and uploads the result. reset disposes the load
 * tasks and, when asked, the GL objects as well.
 */
package water

import android.opengl.GLES20
import app.gl.FrameBuffer
import app.gl.GlTypes
import app.gl.QuadRenderer
import app.gl.ShaderProgram
import app.util.AdsState
import rs.core.task.TaskResult
import rs.lib.mp.math.Vector4
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture
import kotlin.math.floor

class GeometricWaves {
    companion object{
        private const val NUM_FRAMES = 64
        private const val IMAGE_WIDTH = 256
    }
    private lateinit var renderer: Stage2
    private lateinit var fbo: FrameBuffer
    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: Texture
    private lateinit var emptyData: Texture
    private var initialized = false
    private val glState = QuadRenderer()
    private val frameTasks = arrayOfNulls<MpBitmapTextureLoadTask>(NUM_FRAMES)
    /**
     * Counts frame loads not yet finished successfully; reaching zero is the only thing that makes
     * isLoaded true.
     */
    private var pendingFrames: Int = NUM_FRAMES

    val isLoaded: Boolean get() = pendingFrames == 0

    /**
     * Until every frame has loaded, callers get the 1×1 emptyData texture instead of the output
     * texture.
     */
    val wavesData: Texture get() = if (isLoaded) geoWavesData else emptyData

    private fun onFrameLoaded(task: MpBitmapTextureLoadTask, waves: GeometricWaves, result: TaskResult){
        // Cancelled or failed loads do not count down, so a single failed frame keeps isLoaded
        // false until loadFrames runs again.
        if (task.isCancelled || task.error != null) return
        waves.pendingFrames--
    }

    fun reset(unload: Boolean) {
        if (unload) {
            glState.clear()
            renderer.taskQueue.release(geoWavesShader)
            geoWavesData.dispose()
            emptyData.dispose()
        }
        // Runs even when GL objects are kept, so the frames must be loaded again; clearing
        // initialized makes the next initShader acquire a new shader.
        for (i in 0 until NUM_FRAMES) {
            frameTasks[i]?.dispose()
            frameTasks[i] = null
        }
        pendingFrames = NUM_FRAMES
        initialized = false
    }

    fun init(renderer: Stage2, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData = Texture(
            "geo wave data", renderer.textureManager,
            IMAGE_WIDTH, IMAGE_WIDTH, 4,
            42, 0
        )

        val empty = byteArrayOf(127, 127, -1, -1)
        emptyData = Texture(renderer.textureManager, 1, 1, 4, empty, 1)
    }

    fun loadFrames(renderer: Stage2, path: String) {
        pendingFrames = NUM_FRAMES
        for (i in 0 until NUM_FRAMES) {
            val task =renderer.textureManager.load(
                "$path/anim$i.png",
                34
            )
            task.setOnFinishCallbackFun { result -> onFrameLoaded(task, this, result) }
            frameTasks[i] = task
        }
    }

    fun initShader(macros: Set<String>) {
        if (initialized) {
            geoWavesShader.build(macros)
            return
        }
        geoWavesShader = renderer.taskQueue.acquire(renderer, "shaders/water/geo_waves.glsl", macros)
        initialized = true
    }

    fun update(params3: FloatArray, timer: Float, windOffset: Vector4) {
        // 128 animation frames per unit of timer, wrapped to the loaded frame count
        val frame = timer * 128f
        // For timer 0.1, frame is 12.8, so frames 12 and 13 are blended with alpha 0.8; at frame
        // 63.x the second index wraps to 0.
        val frameIndex1 = floor(frame).toInt() % NUM_FRAMES
        val frameIndex2 = (frameIndex1 + 1) % NUM_FRAMES
        val alpha = frame - floor(frame)

        geoWavesShader.bind()
        geoWavesShader.setFloatUniform("geo_frame_time", alpha)
        geoWavesShader.setVec4Uniform("params3", params3, 1)
        geoWavesShader.setVec4Uniform("offset", windOffset.components, 1)

        // Frame textures go to units 0 and 1 only once all 64 loads have succeeded.
        if (isLoaded) {
            val texA = checkNotNull(frameTasks[frameIndex1]?.texture)
            val texB = checkNotNull(frameTasks[frameIndex2]?.texture)
            texA.bind(0)
            texB.bind(1)
        }

        val fboKey = geoWavesData.width.toInt()
        fbo.resize(fboKey, geoWavesData.height.toInt())
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        if (AdsState.debugEnabled) fbo.checkStatus("GeometricWaves.update() liquid")

        // Blending and scissor are switched off so the quad overwrites every texel of the target.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        glState.drawQuad(
            Rectangle(-1f, -1f, 2f, 2f),
            Rectangle(0f, 0f, 1f, 1f)
        )

        fbo.unbind()
        geoWavesData.upload()
    }
}
