/*
 * Renders one content object offscreen into renderTexture through a framebuffer, and exposes that
 * texture through textureSprite. The buffers, sized to the viewport times this object's scale, are
 * built before the first frame after the object joins a stage and are resized when the renderer
 * reports a resize. Content is set with setContent and drawn only from render; addChild does not
 * make it content. With disposeOnRemove set, leaving the stage detaches the content and disposes
 * the object.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.gl.FrameBuffer
import app.util.AdsState
import rs.core.log

class ScreenTextureObject : DisplayObjectContainer(), Renderable {
    val textureSprite: TextureSprite
    lateinit var renderTexture: Texture
    private var renderTarget: FrameBuffer? = null
    private var content: DisplayObject? = null
    private var disposeOnRemove: Boolean = false
    private var rendering: Boolean = false
    private var clearColor: Long = 0x00000000L

    init {
        this.textureSprite = TextureSprite(null)
        this.textureSprite.name = "texture-sprite"
    }

    override fun addChild(child: DisplayObject) {
        // When textureSprite is a child, each new child goes in at the sprite's index, so the
        // sprite stays after every child added this way.
        super.addChildAt(child, children.indexOf(this.textureSprite))
    }

    override fun render(renderer: Stage2) {
        val currentContent = this.content ?: return
        // This throws until updateBuffers has created the framebuffer.
        val target = checkNotNull(this.renderTarget)
        target.bind()
        target.attachTexture(0, this.renderTexture, true)
        if (AdsState.debugEnabled) {
            target.checkStatus("ScreenTextureObject.render()")
        }
        // clearColor is ARGB. For example, 0x80FF0000 clears to red 1, green 0, blue 0 and alpha
        // 128/255, about 0.5. The default 0 clears to transparent black.
        val color = this.clearColor
        GLES20.glClearColor(
            (color ushr 16 and 0xFFL).toFloat() / 255.0f
            , (color ushr 8 and 0xFFL).toFloat() / 255.0f
            , (color and 0xFFL).toFloat() / 255.0f
            , (color ushr 24 and 0xFFL).toFloat() / 255.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        this.rendering = true
        renderer.markInitialized()
        renderer.drawObject(currentContent)
        renderer.markUninitialized()
        this.rendering = false
        target.unbind()
    }

    override fun doDispose() {
        if (this::renderTexture.isInitialized) {
            this.renderTexture.dispose()
        }
        val target = this.renderTarget
        if (target != null) {
            target.dispose()
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer: Stage2 = this.requireStage().renderer
        // The work is deferred to before the next frame and skipped if the object has left the
        // stage by then.
        renderer.postBeforeFrame {
            if (isOnStage()) {
                updateBuffers()
            }
        }
        renderer.onResized.addListener(::onRendererResize)
    }

    override fun doStageRemoved() {
        val renderer: Stage2 = this.requireStage().renderer
        renderer.onResized.removeListener(::onRendererResize)
        // Content is detached first, so it is not left as a child of the disposed container. The
        // isDisposed check keeps dispose from running twice.
        if ((disposeOnRemove) && !isDisposed) {
            if (this.content != null) {
                removeContent()
            }
            dispose()
        }
        super.doStageRemoved()
    }

    fun onRendererResize(value: Any?) {
        log("onRendererResize()")
        updateBuffers()
    }

    fun removeContent() {
        val currentContent = this.content
        if (currentContent != null) {
            if (currentContent.parent == this) {
                super.removeChild(currentContent)
            }
            this.content = null
        }
    }

    private fun updateBuffers() {
        val renderer: Stage2 = this.requireStage().renderer
        val manager = renderer.textureManager
        // toInt truncates. A 1080x1920 viewport at scale 0.5 gives 540x960.
        val width: Int = (renderer.viewportWidth * this.scale).toInt()
        val height: Int = (renderer.viewportHeight * this.scale).toInt()
        if (!this::renderTexture.isInitialized) {
            // The texture and its region are created once. Later calls only resize them.
            val texture = Texture("screen texture", manager, width, height, 4, 28, 0)
            this.renderTexture = texture
            val region = TextureRegion(texture)
            this.textureSprite.setTextureRegion(region)
        }
        this.renderTexture.resize(width, height)
        val target = this.renderTarget
        // The first call creates the framebuffer at the current size and unbinds it so it is not
        // left as the active target. Later calls resize it.
        if (target == null) {
            val buffer = FrameBuffer(renderer, width, height)
            buffer.create()
            buffer.unbind()
            this.renderTarget = buffer
            return
        }
        if (target != null) {
            target.resize(width, height)
        }
    }

    fun setDisposeOnRemove(value: Boolean) {
        this.disposeOnRemove = value
    }

    fun setContent(content: DisplayObject?) {
        this.content = content
    }
}
