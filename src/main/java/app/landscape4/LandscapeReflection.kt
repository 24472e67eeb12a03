/*
 * Renders registered display objects mirrored about their water line into an offscreen texture the
 * size of the viewport. The texture and frame buffer are created on the render thread just before
 * a frame after the node joins a stage. They are resized when the renderer is resized, and the
 * frame buffer is recreated when the surface is dropped. render draws every reflection into that
 * texture over a sky-coloured clear, and other code reads it through getReflectionTexture once
 * isReady reports true.
 */
package app.landscape4

import android.opengl.GLES20
import app.gl.FrameBuffer
import app.thunder.LandscapeContext
import app.util.AdsState
import app.geometry.Vec2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {
    private var frameBuffer: FrameBuffer? = null
    private val reflections = ArrayList<Reflection>()

    private var reflectionTexture: Texture? = null

    private var rendering = false
    private var pendingDispose = false

    /**
     * Becomes true only after the first before-frame pass has created the texture and buffers, so
     * callers check isReady before using the texture.
     */
    private var reflectionReady = false

    init {
        name = "landscapeReflection"
    }

    override fun doStageAdded() {
        val renderer = checkNotNull(stage).renderer
        val textureManager = renderer.textureManager
        val width = renderer.viewportWidth
        val height = renderer.viewportHeight

        // The width and height captured here only size a newly created texture; updateBuffers then
        // resizes it to the viewport current at that frame.
        renderer.postBeforeFrame {
            if (!isDisposed) {
                if (reflectionTexture == null) {
                    reflectionTexture = Texture("landscape reflection", textureManager, width, height, 4, 28, 0)
                }
                updateBuffers()
                reflectionReady = true
            }
        }

        renderer.onResized.add(::onRendererResize)
        renderer.onDeactivate.add(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val renderer = checkNotNull(stage).renderer
        renderer.onResized.remove(::onRendererResize)
        renderer.onDeactivate.remove(::onSurfaceDropped)
        // A pending dispose is carried out once the node leaves the stage, unless it is already
        // disposed.
        if (pendingDispose && !isDisposed) {
            dispose()
        }
    }

    override fun doDispose() {
        reflectionTexture?.dispose()
        frameBuffer?.dispose()
    }

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    private fun onRendererResize(value: Any?) {
        checkNotNull(stage).renderer.postBeforeFrame {
            resizeOnRenderThread()
        }
    }

    private fun resizeOnRenderThread() {
        if (isDisposed) return
        updateBuffers()
    }

    private fun onSurfaceDropped(value: Any?) {
        checkNotNull(stage).renderer.postBeforeFrame {
            disposeOnRenderThread()
        }
    }

    /**
     * The frame buffer is disposed and cleared so updateBuffers creates a new one, while the
     * existing texture is only resized.
     */
    private fun disposeOnRenderThread() {
        if (isDisposed) return
        frameBuffer?.dispose()
        frameBuffer = null
        updateBuffers()
    }

    private fun updateBuffers() {
        // Returns quietly when the node is off stage; otherwise reflectionTexture must already
        // exist, and doStageAdded's before-frame block creates it ahead of its first call here.
        val renderer = stage?.renderer ?: return
        val viewportWidth = renderer.viewportWidth
        val viewportHeight = renderer.viewportHeight
        val texture = checkNotNull(reflectionTexture)
        texture.resize(viewportWidth, viewportHeight)
        if (frameBuffer == null) {
            val buffer = FrameBuffer(renderer, viewportWidth, viewportHeight)
            buffer.unbind()
            frameBuffer = buffer
        } else {
            frameBuffer?.resize(viewportWidth, viewportHeight)
        }
    }

    override fun render(renderer: Stage2) {
        // Both objects are required, so calling render before the before-frame setup has run
        // throws.
        val buffer = checkNotNull(frameBuffer)
        val texture = checkNotNull(reflectionTexture)
        buffer.bind()
        buffer.attachTexture(0, texture, true)

        if (AdsState.debugEnabled) {
            buffer.checkStatus("LandscapeReflection.render()")
        }
        val skyColor = context.sky.color
        // The sky colour is packed as 0xRRGGBB; for 0x336699 the clear colour is 0.2, 0.4, 0.6
        // with full alpha.
        GLES20.glClearColor(((skyColor shr 16) and 0xff) / 255f, ((skyColor shr 8) and 0xff) / 255f, (skyColor and 0xff) / 255f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true
        renderer.markInitialized()
        for (reflection in reflections) {
            val target = reflection.target
            // The water line is the target's pivot Y plus the reflection's shift, converted to
            // global coordinates; only its Y is used.
            val wo = Vec2(0.0f, target.pivotY + reflection.shift)
            target.localToGlobal(wo, wo)
            val waterLevel = wo[1]
            // mirror vertically around the water level
            val transform: FloatArray = Matrix2.create()
            android.opengl.Matrix.setIdentityM(transform, 0)
            transform[2] = 0f
            transform[4] = -1f
            transform[5] = 2 * waterLevel
            val bound = target.worldClipRect
            val clipTop = bound.y
            val clipBottom = bound.y + bound.height
            // The clip rectangle is mirrored the same way: with water at 500 and a clip from y 100
            // to 400, the new bounds run from 600 to 900, keeping the height of 300.
            val newMaxY = -(clipTop - waterLevel) + waterLevel
            val newMinY = -(clipBottom - waterLevel) + waterLevel
            val newBound = Rectangle()
            newBound.setTo(bound.x, bound.y, bound.width, bound.height)
            newBound.y = (newMinY)
            newBound.height = newMaxY - newMinY
            renderer.colorTransform = transform
            renderer.bounds = newBound
            renderer.timeScale = reflection.alpha
            renderer.drawObject(target)

            // These renderer settings are reset after each draw, so the next reflection and later
            // normal drawing start from defaults.
            renderer.colorTransform = null
            renderer.bounds = null
            renderer.timeScale = 1.0f
        }

        renderer.markUninitialized()
        rendering = false

        buffer.unbind()
    }

    fun isReady(): Boolean {
        return reflectionReady
    }

    fun getReflectionTexture(): Texture? {
        return reflectionTexture
    }

    /**
     * Subclasses can override shift to move the mirror line away from the target's pivot; alpha is
     * handed to the renderer as timeScale while the target is drawn.
     */
    open class Reflection(val target: DisplayObject) {
        open val shift = 0f
        var alpha = 1.0f

    }
}
