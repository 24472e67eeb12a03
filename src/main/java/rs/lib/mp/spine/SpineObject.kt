/*
 * Displays one Spine skeleton through GlDisplayObject, with all skeleton work done in native code
 * and keyed by skeletonHandle and the renderer's hash. The skeleton, state and stateData wrappers
 * start with 0 pointers; setSkeleton replaces them with wrappers around the pointers the native
 * call returns. While isPlaying is set, doFrameUpdate advances the skeleton through update, which
 * fires onPreUpdate and onPostUpdate around the native step. doDispose frees the native skeleton
 * and zeroes the pointers.
 */
package rs.lib.mp.spine

import app.geometry.Mat2
import app.geometry.Vec2
import app.cache.NameHasher
import kotlin.math.max
import kotlin.math.min
import rs.core.event.EventDispatcher
import rs.core.p
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion
import spine.bridge.SpineNativeProvider

/**
 * Spine skeleton
 * Not playing until isPlaying set to true
 */
class SpineObject(
    val spineManager: RsSpineManager,
) : GlDisplayObject() {

    lateinit var atlasPath: String
    lateinit var skeletonPaths: List<String>
    var texture: MpTexture? = null
    var isPlaying = false
    /**
     * -1 means no native skeleton; doRender returns early on it and doDispose restores it.
     */
    var skeletonHandle = -1
    private val nativeBindings = SpineNativeProvider.getNative()
    val onPreUpdate = EventDispatcher<Any?>()
    val onPostUpdate = EventDispatcher<Any?>()

    /**
     * Computed once, on first read, from the manager pointer and both paths, so later changes to
     * the paths leave it unchanged; doDispose uses it to remove the load task from the repo.
     */
    val hash: UInt by lazy {
        getHash(spineManager.pointer, atlasPath, skeletonPaths)
    }

    /**
     * Lazy because this initializer runs before the init block assigns renderer; once read it
     * equals the hash the wrappers below get from spineManager.renderer.
     */
    private val rendererHash: Int by lazy {
        renderer.hashCode()
    }

    var skeleton = SpineSkeleton(spineManager.renderer.hashCode())
        private set

    var state = SpineAnimationState(spineManager.renderer.hashCode())
        private set

    var stateData = SpineAnimationData(spineManager.renderer.hashCode())
        private set

    // the entries on the first five tracks (the cat's roof scene reads track 0's time)
    fun getTracks(): Array<SpineTrackEntry?> = Array(5) { state.getCurrent(it) }

    // the name NestActor reads it by
    @JvmName("requireStateData")
    fun getStateData(): SpineAnimationData = stateData

    init {
        isFrameUpdateEnabled = true
        renderer = spineManager.renderer
    }

    fun attachSkeletonToSlot(
        slot: String,
        bone: String,
        x: Float,
        y: Float,
        rotation: Float,
        scaleX: Float,
        scaleY: Float,
        shearX: Float,
        shearY: Float,
        alpha: Float,
        clip: Boolean,
        obj: SpineObject
    ) {
        // The attached obj must already be on a stage and have a texture, since the cast below
        // throws when its texture is null.
        require(obj.stage != null) { "stage is null, attachment must be added to the stage, otherwise animation is not going to play"}
        nativeBindings.spine.attachSkeletonToSlot(
            skeletonHandle, rendererHash,
            slot, bone,
            x, y,
            rotation,
            scaleX, scaleY,
            shearX, shearY,
            obj.skeletonHandle, (obj.texture as MpTexture).getHandle(), alpha, clip
        )
    }

    override fun doDispose() {
        renderer.threadController.checkThread()
        // Only a loaded object owns native memory; after freeing, the handle and all three
        // pointers are reset, so isLoaded turns false and doRender skips drawing.
        if (isLoaded) {
            spineManager.spineObjectRepo.removeTask(hash)
            nativeBindings.spine.freeSkeleton(skeletonHandle, rendererHash, renderer.isFrameAllowed)
            skeletonHandle = -1
            skeleton.cptr = 0L
            state.cptr = 0L
            stateData.cptr = 0L
        }
        super.doDispose()
    }

    override fun doFrameUpdate() {
        super.doFrameUpdate()
        if (isPlaying) {
            // The frame delta is scaled by 0.001 and capped at 0.1: a delta of 16 gives 0.016 and
            // a stall of 500 gives 0.1, so one long frame never jumps the animation far.
            update(min(0.001f * renderer.frameTimer.delta, 0.1f))
        }
    }

    override fun doInit() {
        shader = renderer.taskQueue.acquire(renderer, "shaders/spine.glsl")
    }

    override fun doRender(transform: FloatArray) {
        // Drawing needs a texture whose handle is not -1 and a skeleton handle; if either is
        // missing, the frame is skipped silently.
        val texture = texture ?: return
        if (texture.getHandle() == -1) return
        if (skeletonHandle == -1) return
        val boundTexture = this.texture as MpTexture
        val shader = requireShader()
        shader.bind()
        shader.setMatrix4ByIndex(0, transform, 1)
        nativeBindings.spine.renderSkeleton(skeletonHandle, rendererHash, boundTexture.getHandle())
    }

    fun getBonePosition(name: String): Vec2 {
        val res = floatArrayOf(0f, 0f)
        nativeBindings.spine.getBonePosition(skeletonHandle, rendererHash, name, res)
        return Vec2(res)
    }

    fun getBounds(index: Int): Rectangle {
        val res = floatArrayOf(0f, 0f, 0f, 0f)
        nativeBindings.spine.getBounds(skeletonHandle, rendererHash, index, res)
        return Rectangle(res[0], res[1], res[2], res[3])
    }

    fun getStringHash(): String {
        return "${atlasPath}/${skeletonPaths.joinToString(", ")}"
    }

    fun getSubTextureForSlot(slot: String): TextureRegion? {
        val res = floatArrayOf(0f, 0f, 0f, 0f)
        val res2 = nativeBindings.spine.getSlotAtlasRegion(skeletonHandle, rendererHash, slot, res)
        // A result of 0 from the native lookup means no atlas region for the slot; a missing
        // texture also gives null.
        if (res2 == 0) return null
        return TextureRegion(texture ?: return null, Rectangle(res[0], res[1], res[2], res[3]))
    }

    /**
     * True only when all three native pointers are nonzero.
     */
    val isLoaded get() = !skeleton.isNull() && !state.isNull() && !stateData.isNull()

    fun logInfo() {
        p("=== SpineObject info ===")
        p("   path: ${atlasPath}")
        p("   skel: ${skeletonPaths.joinToString(", ")}")
        p("   handle: $skeletonHandle")
        p("   hash: $hash")
        p("    skeleton ptr: 0x${skeleton.cptr.toString(16)}")
        p("       state ptr: 0x${state.cptr.toString(16)}")
        p("   stateData ptr: 0x${stateData.cptr.toString(16)}")
        p("========================")
    }

    fun removeSkeletonFromSlot(slot: String) {
        // Reuses the attach call with an empty bone, a zero transform, alpha 0, clip true,
        // skeleton handle -1 and texture handle 0.
        nativeBindings.spine.attachSkeletonToSlot(
            skeletonHandle, rendererHash,
            slot, "",
            0f, 0f,
            0f,
            0f, 0f,
            0f, 0f,
            -1, 0, 0f, true
        )
    }

    fun setAnimation(name: String): SpineTrackEntry {
        return state.setAnimation(0, name, false)
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setBonePosition(name: String, pos: Vec2) {
        nativeBindings.spine.setBonePosition(
            skeletonHandle, rendererHash,
            name, pos.components[0], pos.components[1]
        )
    }

    fun setBoneScale(name: String, scale: Vec2) {
        nativeBindings.spine.setBoneScale(
            skeletonHandle, rendererHash,
            name, scale.components[0], scale.components[1]
        )
    }

    fun setDefaultMix(mix: Float) {
        stateData.setDefaultMix(mix)
    }

    fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
        if (queue) {
            state.addEmptyAnimation(trackIndex, mixDuration, 0f)
        } else {
            state.setEmptyAnimation(trackIndex, mixDuration)
        }
    }

    fun setMix(from: String, to: String, mix: Float) {
        stateData.setMix(from, to, mix)
    }

    fun setSkeleton(skeletonPath: String) {
        // The skin is read from the old skeleton before the swap and set on the new one after it,
        // so the chosen skin survives the change.
        val skin = skeleton.getSkin()
        val cptr = longArrayOf(0L, 0L, 0L)
        // The native call takes the atlas path and skeleton path joined by a colon, e.g. a.atlas
        // and b.skel give a.atlas:b.skel.
        val skelPathStr = "${atlasPath}:${skeletonPath}"
        nativeBindings.spine.setSkeleton(
            skeletonHandle, rendererHash,
            skelPathStr, cptr
        )
        // cptr slots 0, 1 and 2 become skeleton, state and stateData; references taken earlier to
        // the old wrappers keep the old pointers.
        skeleton = SpineSkeleton(rendererHash).also {
            it.cptr = cptr[0]
        }
        state = SpineAnimationState(rendererHash).also {
            it.cptr = cptr[1]
        }
        stateData = SpineAnimationData(rendererHash).also {
            it.cptr = cptr[2]
        }
        skeleton.setSkin(skin)
    }

    fun setSlotAlpha(slotName: String, alpha: Float) {
        nativeBindings.spine.setSlotColor4(
            skeletonHandle, rendererHash, slotName,
            floatArrayOf(1f, 1f, 1f, alpha)
        )
    }
    fun setSlotColor4(slot: String, col: Mat2) {
        nativeBindings.spine.setSlotColor4(skeletonHandle, rendererHash, slot, col.components)
    }

    fun setSlotColorTransform(slot: String, ct: FloatArray, clamp: Boolean = false) {
        // ct needs at least eight values: 0 to 3 go to mult and 4 to 7 go to add.
        val mult= floatArrayOf(ct[0], ct[1], ct[2], ct[3])
        val add = floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        nativeBindings.spine.setSlotColorTransform(skeletonHandle, rendererHash, slot, mult, add, clamp)
    }

    fun update(time: Float) {
        onPreUpdate.dispatch(this)
        nativeBindings.spine.update(skeletonHandle, rendererHash, time)
        onPostUpdate.dispatch(this)
    }

    override fun updateColorTransform() {
        val ct = _colorTransform ?: return
        // Only the alpha multiplier is scaled by the object's alpha, so ct[3] of 1 with alpha 0.5
        // sends 0.5; with no color transform set, nothing is sent.
        val mult = floatArrayOf(ct[0], ct[1], ct[2], ct[3] * alpha)
        val add = floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        nativeBindings.spine.setColorTransform(skeletonHandle, rendererHash, mult, add)
    }

    override var alpha: Float
        get() = super.alpha
        set(value) {
        // Clamped to 0..1 before storing, e.g. 1.4 becomes 1 and -0.2 becomes 0, then pushed to
        // native through updateColorTransform.
        super.alpha = min(max(value, 0f), 1f)
        updateColorTransform()
    }

    override var color: Int
        get() = super.color
        set(value) {
        super.color = value
    }

    companion object {

        fun getHash(rsSpineMgrPtr: Long, path: String, skeletonPaths: List<String>): UInt {
            // The manager pointer is part of the title, so the same files under another manager
            // hash differently; toUInt(16) throws NumberFormatException if the hasher's text is
            // not base-16 or does not fit in a UInt.
            val title = "$rsSpineMgrPtr$path${skeletonPaths.joinToString()}"
            return NameHasher.hash(title).toUInt(16)
        }

    }

    fun setAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry {
        // With queue true, the animation is appended through addAnimation with no delay; with
        // queue false, the track's current entry is replaced through setAnimation.
        return if (queue) {
            state.addAnimation(trackIndex, name, loop, 0f)
        } else {
            state.setAnimation(trackIndex, name, loop)
        }
    }

    fun getBonePosition(name: String, time: Float): Vec2 {
        val pos = floatArrayOf(0f, 0f)
        nativeBindings.spine.getBonePositionForTime(skeletonHandle, rendererHash, name, time, pos)
        return Vec2(pos)
    }

}
