package rs.lib.mp.pixi

import app.landscape4.WallpaperColorsHolder
import android.opengl.GLES20
import image.bitmap2.PixelBitmap
import java.nio.ByteBuffer

/**
 * A GL texture, registered with its renderer's texture manager. Pixels come from a bitmap
 * ([setBitmap]) or are left empty for a render target; they go to GL when the texture is first
 * bound on the GL thread. [loadRequest] rebuilds the load after the GL context was lost.
 */
class Texture(val manager: MpTextureManager, @JvmField var flags: Int = 0) {
    var name: String? = null
    var width = 0f
        private set
    var height = 0f
        private set
    var channels = 4
        private set

    /** Pixels per unit of the sprite that shows it; 2 draws a 200 px wide texture 100 wide. */
    var resolution = 1f

    /** Scale a sprite takes from its texture. */
    var scale = 1f

    var sizeMode = 0

    /** Row 0 is the bottom one, as in a texture GL rendered into. */
    var flipY = false

    /** GL texture name, -1 while none. */
    private var handle = -1
    private var pixels: ByteArray? = null
    private var isUploadPending = false
    private var type = 0

    var isLoaded = false
        private set
    var isDisposed = false
        private set

    private var request: TextureLoadTask.TextureLoadRequest? = null

    /** Repeats the load of the pixels, after the GL context was lost. */
    val loadRequest: TextureLoadTask.TextureLoadRequest? get() = request

    private val wallpaperColorsHolder = WallpaperColorsHolder()

    init {
        manager.registerTexture(this)
    }

    /** An empty texture of the given size: channels 4 (RGBA) or 2, [type] 0 for bytes. */
    constructor(name: String, manager: MpTextureManager, width: Int, height: Int, channels: Int, flags: Int, type: Int) :
        this(manager, width, height, channels, null, type) {
        this.name = name
        this.flags = flags
    }

    constructor(manager: MpTextureManager, width: Int, height: Int, channels: Int, data: ByteArray?, type: Int) : this(manager) {
        this.width = width.toFloat()
        this.height = height.toFloat()
        this.channels = channels
        this.pixels = data
        this.type = type
        isUploadPending = true
        isLoaded = true
    }

    val isBound: Boolean get() = handle != -1

    /** The GL texture name, -1 while none. */
    val glName: Int get() = handle

    /** Fires when the texture manager drops the GL textures (context lost): what was drawn into it is gone. */
    val onReload = rs.core.event.Signal()

    /** Its pixels changed in GL: the stage draws a new frame. */
    fun invalidate() = manager.renderer.requestFrame()

    fun getHandle(): Int = handle

    fun setHandle(value: Int) {
        handle = value
        if (value == -1 && isLoaded) isUploadPending = true
    }

    fun setLoadRequest(value: TextureLoadTask.TextureLoadRequest?) {
        request = value
    }

    fun getWallpaperColorsHolder(): WallpaperColorsHolder = wallpaperColorsHolder

    /** The texture's extra (its wallpaper colours), as the season book copies it to the landscape. */
    fun getBounds(): WallpaperColorsHolder = wallpaperColorsHolder

    /** The factor the pixels were shrunk by when they were decoded (1: full size). */
    var sampleSize = 1

    private var bitmap: PixelBitmap? = null

    /** The bitmap whose pixels the texture took last (null after [dispose]). */
    fun getBitmap(): PixelBitmap? = bitmap

    /** Takes the pixels of [bitmap]; they go to GL at the next bind. */
    fun setBitmap(bitmap: PixelBitmap) {
        this.bitmap = bitmap
        width = bitmap.width.toFloat()
        height = bitmap.height.toFloat()
        channels = bitmap.channels
        pixels = bitmap.data
        isUploadPending = true
        isLoaded = true
    }

    fun isReady(): Boolean = isLoaded && !isDisposed

    /** Binds to texture unit [unit], creating the GL texture and uploading the pixels first if need be. */
    fun bind(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        if (handle == -1) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            handle = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle)
        }
        if (isUploadPending) {
            isUploadPending = false
            val format = if (channels == 4) GLES20.GL_RGBA else GLES20.GL_LUMINANCE_ALPHA
            val data = pixels?.let { ByteBuffer.wrap(it) }
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width.toInt(), height.toInt(), 0, format, GLES20.GL_UNSIGNED_BYTE, data)
        }
    }

    /** Sends pixels still waiting to GL now (on unit 0); a texture that was drawn into has none. */
    fun upload() {
        if (isUploadPending) bind(0)
    }

    /** A new size for a drawn-into texture: its contents go, and GL storage of that size is made at the next bind. */
    fun resize(width: Int, height: Int) {
        this.width = width.toFloat()
        this.height = height.toFloat()
        pixels = null
        bitmap = null
        isUploadPending = true
    }

    /** Deletes the GL texture; the pixels stay, to be uploaded again at the next bind. */
    fun release() {
        if (handle == -1) return
        GLES20.glDeleteTextures(1, intArrayOf(handle), 0)
        setHandle(-1)
    }

    /** The dpi variant the texture was loaded for (-1: none) and the path it came from. */
    var variantIndex = -1
        private set
    private var path: String? = null

    /** The variant index under the name the horses read it (their atlas's scale). */
    val scaleIndex: Int
        get() = variantIndex

    fun setVariantIndex(value: Int) {
        variantIndex = value
    }

    fun getPath(): String? = path

    fun setPath(value: String?) {
        path = value
    }

    fun disposeTexture() = dispose()

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        manager.unregisterTexture(this)
        pixels = null
        bitmap = null
    }
}
