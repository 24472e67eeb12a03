package app.animation

import rs.lib.mp.pixi.Rectangle
import app.landscape4.LandscapeView
import rs.lib.mp.gl.actor.PhysicsActor
import app.landscape4.LandscapeSpineLoadTask
import rs.core.task.LoadTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * An actor of a landscape drawn by a Spine skeleton ([spineObject]). Its skeleton comes from the
 * landscape's asset zip [assetName]: the atlas [atlasName] and the skeleton files [extraAtlases].
 * Direction, world position, bounds and scripts are [PhysicsActor]'s.
 */
open class SpineActor(landscapeView: LandscapeView, content: DisplayObject?) : LandscapeActor(landscapeView, content) {
    /**
     * The skeleton that draws this actor, there once it is loaded ([isLoaded]); until then an empty one, which frees
     * nothing when disposed (a part disposes its actor's skeleton whether or not the load has ended).
     */
    var spineObject: SpineObject
        get() = loadedSpineObject ?: SpineObject(getContext().spineManager)
        set(value) { loadedSpineObject = value }
    private var loadedSpineObject: SpineObject? = null

    /** The actor's skeleton, as [spineObject] (the name the village's scenes read it by). */
    val spineObject2: SpineObject
        get() = spineObject

    /** Sets the way the skeleton's art faces ([mcDirection]): the actor is mirrored when its direction differs. */
    fun setFacing(direction: Int) {
        mcDirection = direction
    }

    var assetName: String? = null
        @JvmName("assignAssetName") set
    var atlasName: String? = null
        @JvmName("assignAtlasName") set
    var extraAtlases: Array<String> = emptyArray()
        @JvmName("assignExtraAtlases") set

    /** The animation whose pose gives the actor's bounds. */
    var boundsAnimation: String? = null
        @JvmName("assignBoundsAnimation") set

    // the scenes' props are set up in the setter form (ShamanScene, WoodcutterScene)
    fun setAssetName(value: String?) { assetName = value }
    fun setAtlasName(value: String?) { atlasName = value }
    fun setExtraAtlases(value: Array<String>) { extraAtlases = value }
    fun setBoundsAnimation(value: String?) { boundsAnimation = value }

    /** Drops what the skeleton plays on all its tracks. */
    fun clearTracks() = spineObject.state.clearTracks()

    /** Plays [animName] once on track [track] of this actor's own skeleton (a prop that a scene drives). */
    fun attachTrack(track: Int, animName: String): rs.lib.mp.spine.SpineTrackEntry = spineObject.setAnimation(track, animName, false)

    /** The names of the animations on the skeleton's first five tracks (as the arena actors keep them), track 0 first ("" for an empty track). */
    fun getCurrentAnimNames(): Array<String> =
        Array(5) { spineObject.state.getCurrent(it)?.animationName ?: "" }

    /** The folder of the skeleton's textures in the zip; the load task takes none, so it is read by nothing. */
    var texturePath: String? = null

    /**
     * The actor's bounds: the pose of [boundsAnimation] at its start on track 0 (the track is cleared
     * afterwards), scaled by the actor's scale; none before the skeleton is loaded (WellPart asks as it starts).
     */
    open fun computeBounds(): Rectangle {
        if (!isLoaded) return Rectangle()
        val state = spineObject.state
        boundsAnimation?.let { state.setAnimation(0, it, true) }
        spineObject.update(0f)
        val bounds = spineObject.getBounds(0)
        state.clearTrack(0)
        state.setEmptyAnimations(0f)
        return bounds.scaled(scale)
    }

    /** Hidden while not drawn by itself, e.g. while its skeleton is attached to another actor's. */
    val isHidden: Boolean
        @JvmName("hiddenOf") get() = !isVisible

    /** Hidden while not drawn by itself (as [isHidden]; the cat's scripts ask it so). */
    fun isHidden(): Boolean = !isVisible

    /**
     * How far, in world units, the actor must be past the viewport side before it counts as off
     * the viewport (ArenaActor.isOffViewportX).
     */
    var timeOffset = 0f

    /** The gait whose animations the actor plays ("walk", "run"), empty for none. */
    var baseAnimation = ""

    val currentBaseAnimation: String
        get() = baseAnimation

    /** The skeleton's animation [name] of the current gait, e.g. "stop" walking is "walk/stop". */
    open fun resolveAnimationName(name: String): String =
        if (baseAnimation.isEmpty()) name else "$baseAnimation/$name"

    /** The speed a script walks the actor at; each actor sets its own. */
    var walkSpeed = 0f

    private var runSpeed = 0f

    /** The speed a script runs the actor at; each actor sets its own. */
    fun getRunSpeed(): Float = runSpeed

    fun setRunSpeed(value: Float) {
        runSpeed = value
    }

    /** The entries the skeleton now plays, by track index (null where a track plays nothing). */
    fun getTrackEntries(): SpineAnimationState = spineObject.state

    /** Shows frame [frame] of animation [name] on track 0 and holds it there. */
    fun setAnimationFrame(name: String, frame: Int) {
        val entry = spineObject.setAnimation(name)
        entry.setFrame(frame)
        entry.stop()
        spineObject.update(0f)
    }

    /** Brings the actor into play: it is shown. */
    open fun activate() {
        isVisible = true
    }

    /** Takes the actor out of play: it is hidden, then [onDeactivate]. */
    fun deactivate() {
        isVisible = false
        onDeactivate()
    }

    /** Called when the actor leaves play. */
    open fun onDeactivate() {
    }

    /** Whether the actor takes the landscape's colour; off, it keeps the one it is given (a staged shot's). */
    var isColorEnabled = true

    /** Tints the skeleton for the actor's depth, as other landscape actors do. */
    open fun updateDepthColorTransform() {
        if (!isColorEnabled) return
        // Depth in meters (worldZ over the transition's pixels per meter) selects the tint.
        val md = worldZ / landscapeView.getTransition().scaleFactor
        val transform = content.requestColorTransform()
        getContext().computeColorTransform(transform, md)
        content.applyColorTransform()
    }

    /** The skin the skeleton wears (null: its default); set on the skeleton once it is loaded. */
    var skinName: String? = null
        @JvmName("assignSkinName") set(value) {
            if (field == value) return
            field = value
            if (isLoaded) applySkin()
        }

    /** The skin the skeleton wears while [skinName] is null. */
    var fallbackSkin: String? = null

    val isLoaded: Boolean
        get() = loadedSpineObject != null

    private var loadTask: LoadTask? = null
    private val loadCallbacks = ArrayList<(SpineActor) -> Unit>()

    /**
     * The task that loads the skeleton ([atlasName], [extraAtlases]) from the landscape's zip
     * [assetName] through the context's spine manager; once it succeeds, the skeleton is the
     * actor's own child and wears [skinName]. One task serves every caller. A built-in landscape
     * whose own assets folder holds the zip's content (folder [assetName]) loads it from there.
     */
    fun createLoadTask(): LoadTask {
        loadTask?.let { return it }
        val atlas = checkNotNull(atlasName ?: assetName)
        val folder = getLandscape().getAssetsUrl()?.let { "$it/$assetName" }
        if (folder != null && rs.core.file.FileRef("$folder/$atlas.atlas").exists()) {
            val task = rs.lib.mp.spine.SpineObjectLoadTask(getContext().spineManager, folder, atlas, extraAtlases)
            var loaded: SpineObject? = null
            task.setOnFinishCallbackFun { if (task.isSuccess() && !task.isCancelled) loaded = task.spineObject }
            val load = LoadTask()
            load.add(task)
            load.setOnFinishCallbackFun { onLoadFinish(load, loaded) }
            loadTask = load
            return load
        }
        val task = LandscapeSpineLoadTask(getLandscape(), getContext().spineManager, atlas, extraAtlases, checkNotNull(assetName), 0)
        task.setOnFinishCallbackFun { onLoadFinish(task, task.spineObject) }
        loadTask = task
        return task
    }

    /**
     * Calls [callback] with this actor once its skeleton is loaded: at once (returning null) when it
     * already is, else after the load, which is started here and returned.
     */
    fun loadAsync(callback: (SpineActor) -> Unit): LoadTask? {
        if (isLoaded) {
            callback(this)
            return null
        }
        loadCallbacks.add(callback)
        val task = createLoadTask()
        if (!task.isRunning && !task.isFinished) task.start()
        return task
    }

    private fun onLoadFinish(task: LoadTask, spineObject: SpineObject?) {
        if (!task.isSuccess() || spineObject == null || isDisposed) {
            if (task.isSuccess() && isDisposed) spineObject?.dispose()
            loadTask = null
            loadCallbacks.clear()
            return
        }
        this.spineObject = spineObject
        (content as? DisplayObjectContainer)?.addChild(spineObject)
        applySkin()
        rebuildSkinOnLoad()
        onStart()
        onShow()
        val callbacks = loadCallbacks.toList()
        loadCallbacks.clear()
        callbacks.forEach { it(this) }
    }

    /** Puts [skinName] on the loaded skeleton, then lets the actor adjust it ([onSkinApplied]). */
    open fun applySkin() {
        (skinName ?: fallbackSkin)?.let {
            spineObject.skeleton.setSkin(it)
            spineObject.skeleton.setToSetupPose()
        }
        onSkinApplied()
    }

    /** Called once the skeleton is loaded and wears its skin: an actor that layers its own skins (the tractor) builds them here. */
    open fun rebuildSkinOnLoad() {
    }

    /** Called each time a skin has been put on the skeleton (slot colours, bounds, ...). */
    protected open fun onSkinApplied() {
    }

    /** Called once the skeleton is loaded and its skin is on: the actor sets up its starting look (skin, attachments). */
    protected open fun onStart() {
    }

    // the flyers' and storks' hooks and setters
    /** Called once the loaded actor is ready to be seen (a spawner's butterfly, a mouse); nothing by default. */
    protected open fun onShow() {
    }

    /** Called on each of the actor's ticks, after its script has moved on; nothing by default. */
    protected open fun onUpdate() {
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        if (!isDisposed) onUpdate()
    }

    fun setSkinName(value: String?) {
        skinName = value
    }

    @JvmName("requireAssetName")
    fun getAssetName(): String? = assetName

    @JvmName("spineObjectOf")
    fun getSpineObject(): SpineObject = spineObject

    /** The skeleton's load ([createLoadTask]), started here; [callback] follows once the actor is loaded. */
    fun load(callback: ((SpineActor) -> Unit)? = null): LoadTask {
        val task = createLoadTask()
        if (isLoaded) {
            callback?.invoke(this)
        } else {
            if (callback != null) loadCallbacks.add(callback)
            if (!task.isRunning && !task.isFinished) task.start()
        }
        return task
    }

    /** Runs [script] once the skeleton is loaded; [onFinish] hears its end. */
    fun runScriptLoaded(script: script2.Script, onFinish: ((script2.Script) -> Unit)? = null) {
        loadAsync { runScript(script, onFinish) }
    }

    /** Readies the animations the actor plays; the skeleton holds all of them once loaded. */
    open fun prepareAnimations() {
    }

    /** The skeleton loads all its animations at once, so there is nothing more to fetch for [names]. */
    fun preloadAnimations(names: Array<String>) {
    }

    companion object {
        /** Puts [actor]'s skeleton back in its setup pose (the Java form, with its defaults: SlideInScene). */
        /** Drops what [actor]'s skeleton plays on track [track] (the Java form, with its defaults: the cow's intro). */
        @JvmStatic
        fun resetTrack(actor: SpineActor, track: Int, mask: Int, marker: Any?) {
            actor.spineObject.state.clearTrack(if (mask and 1 != 0) 0 else track)
        }

        @JvmStatic
        fun resetPose(actor: SpineActor, track: Int, mask: Int, marker: Any?) {
            actor.spineObject.skeleton.setToSetupPose()
        }
    }

    /** Whether a script's motion eases in and out of its moves (INERTIA) or moves at once. */
    enum class InertiaMode { INERTIA, NO_INERTIA }

    /** Whether the actor's facing follows its current animation or its [direction]. */
    enum class DirectionMode { BY_ANIMATION, BY_DIRECTION }
}
