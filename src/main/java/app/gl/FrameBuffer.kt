package app.gl

import android.opengl.GLES20
import rs.core.log
import rs.core.severe
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture

/**
 * An offscreen GL frame buffer of [renderer]: while it is bound, drawing goes into the texture in
 * attachment slot 0 at the buffer's size. Slots hold either textures the buffer makes and owns
 * (addAttachment) or a caller's texture (attachTexture); a slot other than 0 only keeps its texture
 * to be read, as the particles' ping-pong state does after swapAttachments. The GL object is made
 * by create() or at the first bind; unbind() returns drawing to the screen at the viewport's size.
 */
class FrameBuffer(val renderer: Stage2, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    private var handle = 0
    private val textures = arrayOfNulls<Texture>(MAX_ATTACHMENTS)
    private val owned = BooleanArray(MAX_ATTACHMENTS)

    /** Makes an owned texture of the buffer's size in slot [index]. */
    fun addAttachment(index: Int, channels: Int, type: Int, flags: Int) {
        textures[index] = Texture("frame buffer $index", renderer.textureManager, width, height, channels, flags, type)
        owned[index] = true
    }

    fun create() {
        if (handle != 0) return
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        handle = ids[0]
        bind()
    }

    /** Binds the buffer with slot 0 as its colour target; [clear] clears it to transparent. */
    fun bind(clear: Boolean = false) {
        if (handle == 0) {
            create()
            if (clear) clear()
            return
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, handle)
        GLES20.glViewport(0, 0, width, height)
        textures[0]?.let { attach(it) }
        if (clear) clear()
    }

    /** Puts a caller's [texture] in slot [index]; the caller keeps it. The buffer must be bound. */
    fun attachTexture(index: Int, texture: Texture, clear: Boolean = false) {
        textures[index] = texture
        owned[index] = false
        if (index == 0) {
            attach(texture)
            if (clear) clear()
        }
    }

    fun swapAttachments(a: Int, b: Int) {
        val texture = textures[a]
        textures[a] = textures[b]
        textures[b] = texture
        val isOwned = owned[a]
        owned[a] = owned[b]
        owned[b] = isOwned
    }

    fun getTexture(index: Int): Texture? = textures[index]

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, renderer.viewportWidth, renderer.viewportHeight)
    }

    /** The owned textures follow the new size; a caller's texture is resized by its caller. */
    fun resize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        for (i in textures.indices) {
            if (owned[i]) textures[i]?.resize(width, height)
        }
    }

    /** Whether the bound buffer can be drawn into; an incomplete one is reported. */
    fun validate(): Boolean {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            severe("FrameBuffer incomplete, status=0x" + Integer.toHexString(status))
            return false
        }
        return true
    }

    /** Logs the bound buffer's status under [label]. */
    fun checkStatus(label: String) {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        log("$label, frameBuffer=$handle, ${width}x$height, status=0x" + Integer.toHexString(status))
    }

    fun dispose() {
        for (i in textures.indices) {
            if (owned[i]) {
                textures[i]?.release()
                textures[i]?.dispose()
            }
            textures[i] = null
        }
        if (handle != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(handle), 0)
            handle = 0
        }
    }

    private fun attach(texture: Texture) {
        // Binding creates the texture's GL storage at its size before it becomes the target.
        texture.bind(0)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getHandle(), 0)
    }

    private fun clear() {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    companion object {
        private const val MAX_ATTACHMENTS = 4
    }
}
