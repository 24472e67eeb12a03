/*
 * Every skeleton, animation state, track entry, bone, found skin and spine object gets its handle
 * from one counter in the companion's maps, which all instances of the shadow share, so a handle
 * is only a key into those maps. Listener calls are queued by emit and run in drain once a set,
 * update or clear has finished changing the tracks.
 */
package rs.lib.android

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Stand-in for the spine runtime of the app's native library (rslibMp), which the tests' JVM can't load: it reads the
 * skeleton JSON that the loader hands it (the placeholder skeletons are spine JSON) and keeps, per skeleton, its
 * bones, slots, skins and animations (name -> duration, the last key time of each animation's timelines), and per
 * animation state its tracks as the runtime does: set/add/empty/clear, the queue, track time advancing on update
 * (delays, loops, track end), and the start, interrupt, end, complete, dispose and user events (0..5) with the
 * events its data adds, and a bone's position at a time of the animation on track 0 (its translate keys). It draws
 * nothing and mixes nothing; the calls it doesn't list do nothing, as before.
 */
@Implements(RsAndroidNativeSpine::class)
class ShadowRsAndroidNativeSpine {
    class Bone(val setupX: Float, val setupY: Float, var x: Float = setupX, var y: Float = setupY, var scaleX: Float = 1f,
               var scaleY: Float = 1f, var active: Boolean = true)
    class Skeleton(json: JSONObject) {
        val bones = LinkedHashMap<String, Long>()
        val slots = json.optJSONArray("slots").names()
        val skins = json.optJSONArray("skins").names()
        val animations = HashMap<String, Float>()
        val events = HashMap<String, MutableList<Pair<Float, String>>>()
        /** Per animation, its bones' translate keys (bone name -> keys). */
        val translates = HashMap<String, Map<String, JSONArray>>()
        var skin: String? = null

        init {
            json.optJSONArray("bones")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { b -> bones[b.getString("name")] = add(Bone(b.optDouble("x", 0.0).toFloat(), b.optDouble("y", 0.0).toFloat())) } }
            json.optJSONObject("animations")?.let {
                for (name in it.keys()) {
                    animations[name] = lastTime(it.get(name))
                    val bones = it.getJSONObject(name).optJSONObject("bones") ?: continue
                    translates[name] = bones.keys().asSequence().mapNotNull { b -> bones.getJSONObject(b).optJSONArray("translate")?.let { k -> b to k } }.toMap()
                }
            }
        }
    }
    class Entry(val state: State, val track: Int, val name: String, val duration: Float, var loop: Boolean) {
        var delay = 0f
        var trackTime = 0f
        var trackEnd = Float.MAX_VALUE
        var animationStart = 0f
        var animationEnd = duration
        var timeScale = 1f
        var listener: SpineAnimationStateListener? = null
        var next: Entry? = null
        var started = false
    }
    class State(var skeleton: Skeleton) {
        val tracks = HashMap<Int, Entry>()
        var timeScale = 1f
    }
    class SpineObject(val skeletons: Map<String, Skeleton>, var state: State)

    private val events = ArrayList<() -> Unit>()
    private var draining = false

    private fun emit(entry: Entry, type: Int, name: String = entry.name) {
        events.add { entry.listener?.let { SpineTrackEntry.onEvent(it, handleOf(entry.state), type, handleOf(entry), name) } }
    }

    private fun drain() {
        if (draining) return
        draining = true
        try {
            while (events.isNotEmpty()) events.removeAt(0).invoke()
        } finally {
            draining = false
        }
    }

    private fun end(entry: Entry, interrupted: Boolean) {
        if (interrupted) emit(entry, 1)
        emit(entry, 2)
        emit(entry, 4)
        var next = entry.next
        while (next != null) {
            emit(next, 4)
            next = next.next
        }
    }

    private fun state(handle: Long) = objects[handle] as? State
    private fun entry(handle: Long) = objects[handle] as? Entry
    private fun skeleton(handle: Long) = objects[handle] as? Skeleton
    private fun bone(handle: Long) = objects[handle] as? Bone

    /** Null for an animation the skeleton lacks: the runtime then returns no entry (0). */
    private fun newEntry(state: State, track: Int, name: String, loop: Boolean): Entry? {
        val duration = if (name == EMPTY) 0f else state.skeleton.animations[name] ?: return null
        return Entry(state, track, name, duration, loop).also { add(it) }
    }

    private fun setCurrent(state: State, track: Int, entry: Entry): Long {
        state.tracks.put(track, entry)?.let { end(it, true) }
        emit(entry, 0)
        drain()
        return handleOf(entry)
    }

    private fun queue(state: State, track: Int, entry: Entry, delay: Float): Long {
        var last = state.tracks[track] ?: return setCurrent(state, track, entry.also { it.delay = delay })
        while (true) last = last.next ?: break
        last.next = entry
        entry.delay = if (delay <= 0) maxOf(delay + complete(last), 0f) else delay
        return handleOf(entry)
    }

    private fun complete(entry: Entry): Float {
        val duration = entry.animationEnd - entry.animationStart
        if (entry.loop && duration > 0) return duration * (floor(entry.trackTime / duration) + 1)
        return maxOf(duration, entry.trackTime)
    }

    @Implementation
    fun createSpineManager(manifest: String): Long = add(manifest)

    /** skeletonsData: the skeleton files of [skelPaths]; the first is the one shown. cptr gets skeleton, state, data. */
    @Implementation
    fun loadSkeleton(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, atlasData: ByteArray,
                     skeletonsData: Array<ByteArray>, cptr: LongArray): Int {
        val skeletons = skelPaths.indices.associate { skelPaths[it] to Skeleton(JSONObject(String(skeletonsData[it]))).also { s -> add(s) } }
        val spineObject = SpineObject(skeletons, State(skeletons.getValue(skelPaths[0])).also { add(it) })
        val handle = add(spineObject).toInt()
        fill(spineObject, cptr)
        return handle
    }

    private fun fill(spineObject: SpineObject, cptr: LongArray) {
        cptr[0] = handleOf(spineObject.state.skeleton)
        cptr[1] = handleOf(spineObject.state)
        cptr[2] = cptr[0]
    }

    /** [path] is "atlas:skeleton path": that skeleton, with a new animation state. */
    @Implementation
    fun setSkeleton(handle: Int, rendererHash: Int, path: String, cptr: LongArray) {
        val spineObject = objects[handle.toLong()] as? SpineObject ?: return
        val state = State(spineObject.skeletons.getValue(path.substringAfter(':')))
        add(state)
        spineObject.state = state
        fill(spineObject, cptr)
    }

    @Implementation
    fun freeSkeleton(handle: Int, rendererHash: Int, dropTexture: Boolean): Int {
        objects.remove(handle.toLong())
        return 0
    }

    @Implementation
    fun update(handle: Int, rendererHash: Int, delta: Float) {
        val state = (objects[handle.toLong()] as? SpineObject)?.state ?: return
        for ((track, entry) in state.tracks.entries.toList()) {
            var time = delta * state.timeScale * entry.timeScale
            if (entry.delay > 0) {
                entry.delay -= time
                if (entry.delay > 0) continue
                time = -entry.delay
                entry.delay = 0f
            }
            val before = entry.trackTime
            val after = before + time
            val started = entry.started
            entry.trackTime = after
            entry.started = true
            val duration = entry.animationEnd - entry.animationStart
            val loops = entry.loop && duration > 0
            val from = if (loops) before % duration else before
            val to = if (loops) after % duration else after
            val wrapped = loops && floor(after / duration) > floor(before / duration)
            for ((at, name) in state.skeleton.events[entry.name].orEmpty()) {
                if (if (wrapped) at > from || at <= to else at > from && at <= to || at == 0f && !started) emit(entry, 5, name)
            }
            if (wrapped || !loops && (!started || before < duration) && after >= duration) emit(entry, 3)
            val next = entry.next
            if (next != null && after >= next.delay) {
                next.trackTime = after - next.delay
                next.delay = 0f
                entry.next = null
                state.tracks[track] = next
                end(entry, false)
                emit(next, 0)
            } else if (next == null && after >= entry.trackEnd) {
                state.tracks.remove(track)
                end(entry, false)
            }
        }
        drain()
    }

    @Implementation
    fun animDataAddEvent(handle: Long, animName: String, frame: Int, eventName: String) {
        skeleton(handle)?.events?.getOrPut(animName) { ArrayList() }?.add(frame / SpineTrackEntry.SPINE_FPS.toFloat() to eventName)
    }

    @Implementation
    fun animStateSetAnimation(handle: Long, rendererHash: Int, track: Int, name: String, loop: Boolean): Long {
        val state = state(handle) ?: return 0
        return setCurrent(state, track, newEntry(state, track, name, loop) ?: return 0)
    }

    @Implementation
    fun animStateAddAnimation(handle: Long, rendererHash: Int, track: Int, name: String, loop: Boolean, delay: Float): Long {
        val state = state(handle) ?: return 0
        return queue(state, track, newEntry(state, track, name, loop) ?: return 0, delay)
    }

    @Implementation
    fun animStateSetEmptyAnimation(handle: Long, rendererHash: Int, track: Int, mixDuration: Float): Long {
        val state = state(handle) ?: return 0
        return setCurrent(state, track, newEntry(state, track, EMPTY, false)!!.also { it.trackEnd = mixDuration })
    }

    @Implementation
    fun animStateAddEmptyAnimation(handle: Long, rendererHash: Int, track: Int, mixDuration: Float, delay: Float): Long {
        val state = state(handle) ?: return 0
        return queue(state, track, newEntry(state, track, EMPTY, false)!!.also { it.trackEnd = mixDuration }, delay)
    }

    @Implementation
    fun animStateSetEmptyAnimations(handle: Long, rendererHash: Int, mixDuration: Float) {
        val state = state(handle) ?: return
        for (track in state.tracks.keys.toList()) animStateSetEmptyAnimation(handle, rendererHash, track, mixDuration)
    }

    @Implementation
    fun animStateClearTrack(handle: Long, track: Int) {
        state(handle)?.tracks?.remove(track)?.let { end(it, false) }
        drain()
    }

    @Implementation
    fun animStateClearTracks(handle: Long) {
        state(handle)?.tracks?.keys?.toList()?.forEach { animStateClearTrack(handle, it) }
    }

    @Implementation
    fun animStateGetCurrent(handle: Long, track: Int): Long = state(handle)?.tracks?.get(track)?.let { handleOf(it) } ?: 0

    @Implementation
    fun animStateHasAnimation(handle: Long, rendererHash: Int, name: String): Boolean = state(handle)?.skeleton?.animations?.containsKey(name) == true

    @Implementation
    fun animStateGetAnimationDuration(handle: Long, rendererHash: Int, name: String): Float = state(handle)?.skeleton?.animations?.get(name) ?: 0f

    @Implementation
    fun animStateSetTimeScale(handle: Long, timeScale: Float) {
        state(handle)?.timeScale = timeScale
    }

    @Implementation
    fun trackEntrySetListener(handle: Long, rendererHash: Int, listener: SpineAnimationStateListener?) {
        entry(handle)?.listener = listener
    }

    @Implementation
    fun trackEntryGetAnimationName(handle: Long): String? = entry(handle)?.name

    @Implementation
    fun trackEntryGetAnimationStart(handle: Long): Float = entry(handle)?.animationStart ?: 0f

    @Implementation
    fun trackEntryGetAnimationEnd(handle: Long): Float = entry(handle)?.animationEnd ?: 0f

    @Implementation
    fun trackEntryGetTrackTime(handle: Long): Float = entry(handle)?.trackTime ?: 0f

    @Implementation
    fun trackEntryGetTrackRemainingTime(handle: Long): Float {
        val entry = entry(handle) ?: return 0f
        return maxOf(complete(entry) - entry.trackTime, 0f)
    }

    @Implementation
    fun trackEntryIsComplete(handle: Long): Boolean = entry(handle)?.let { it.trackTime >= it.animationEnd - it.animationStart } ?: false

    @Implementation
    fun trackEntrySetAnimationStart(handle: Long, time: Float) {
        entry(handle)?.animationStart = time
    }

    @Implementation
    fun trackEntrySetAnimationEnd(handle: Long, time: Float) {
        entry(handle)?.animationEnd = time
    }

    @Implementation
    fun trackEntrySetDelay(handle: Long, delay: Float) {
        entry(handle)?.delay = delay
    }

    @Implementation
    fun trackEntrySetLoop(handle: Long, loop: Boolean) {
        entry(handle)?.loop = loop
    }

    @Implementation
    fun trackEntrySetTimeScale(handle: Long, timeScale: Float) {
        entry(handle)?.timeScale = timeScale
    }

    @Implementation
    fun trackEntrySetTrackEnd(handle: Long, trackEnd: Float) {
        entry(handle)?.trackEnd = trackEnd
    }

    @Implementation
    fun trackEntrySetTrackTime(handle: Long, trackTime: Float) {
        entry(handle)?.trackTime = trackTime
    }

    @Implementation
    fun skeletonFindBone(handle: Long, name: String): Long = skeleton(handle)?.bones?.get(name) ?: 0

    @Implementation
    fun skeletonGetSlotCount(handle: Long): Int = skeleton(handle)?.slots?.size ?: 0

    @Implementation
    fun skeletonGetSlotAt(handle: Long, index: Int): String? = skeleton(handle)?.slots?.getOrNull(index)

    @Implementation
    fun skeletonHasSlot(handle: Long, name: String): Boolean = skeleton(handle)?.slots?.contains(name) == true

    @Implementation
    fun skeletonGetSkin(handle: Long): String? = skeleton(handle)?.skin

    @Implementation
    fun skeletonSetSkin(handle: Long, name: String) {
        skeleton(handle)?.let { if (name in it.skins) it.skin = name }
    }

    @Implementation
    fun skeletonFindSkin(handle: Long, name: String): Long = skeleton(handle)?.takeIf { name in it.skins }?.let { add(name) } ?: 0

    @Implementation
    fun skeletonSetSkinObj(handle: Long, skin: Long) {
        (objects[skin] as? String)?.let { skeletonSetSkin(handle, it) }
    }

    /**
     * The [boneName] bone's position at [time] of the animation on track 0: its setup position moved by that animation's
     * translate keys (linear between keys, the first and last held beyond them; curves and the parents' transforms left out).
     */
    @Implementation
    fun getBonePositionForTime(handle: Int, rendererHash: Int, boneName: String, time: Float, outPos: FloatArray) {
        val state = (objects[handle.toLong()] as? SpineObject)?.state ?: return
        val bone = state.skeleton.bones[boneName]?.let { bone(it) } ?: return
        val keys = state.tracks[0]?.let { state.skeleton.translates[it.name]?.get(boneName) }
        outPos[0] = bone.setupX + (keys?.valueAt(time, "x") ?: 0f)
        outPos[1] = bone.setupY + (keys?.valueAt(time, "y") ?: 0f)
    }

    @Implementation
    fun boneGetX(handle: Long): Float = bone(handle)?.x ?: 0f

    @Implementation
    fun boneGetY(handle: Long): Float = bone(handle)?.y ?: 0f

    /**
     * The world position here is the bone's own x and y, unlike the Spine runtime, where a bone's
     * world position also takes in its parents' transforms and the skeleton's position.
     */
    @Implementation
    fun boneGetWorldX(handle: Long): Float = bone(handle)?.x ?: 0f

    @Implementation
    fun boneGetWorldY(handle: Long): Float = bone(handle)?.y ?: 0f

    @Implementation
    fun boneGetScale(handle: Long): Float = bone(handle)?.scaleX ?: 1f

    @Implementation
    fun boneIsActive(handle: Long): Boolean = bone(handle)?.active ?: false

    @Implementation
    fun boneSetActive(handle: Long, active: Boolean) {
        bone(handle)?.active = active
    }

    @Implementation
    fun boneSetX(handle: Long, x: Float) {
        bone(handle)?.x = x
    }

    @Implementation
    fun boneSetY(handle: Long, y: Float) {
        bone(handle)?.y = y
    }

    @Implementation
    fun boneSetWorldX(handle: Long, x: Float) = boneSetX(handle, x)

    @Implementation
    fun boneSetWorldY(handle: Long, y: Float) = boneSetY(handle, y)

    @Implementation
    fun boneSetScaleX(handle: Long, scale: Float) {
        bone(handle)?.scaleX = scale
    }

    @Implementation
    fun boneSetScaleY(handle: Long, scale: Float) {
        bone(handle)?.scaleY = scale
    }

    companion object {
        /** The runtime's name for the empty animation (no timelines, no duration). */
        const val EMPTY = "<empty>"
        private var lastHandle = 0L
        private val objects = HashMap<Long, Any>()
        private val handles = java.util.IdentityHashMap<Any, Long>()

        private fun add(value: Any): Long = (++lastHandle).also { objects[it] = value; handles[value] = it }
        private fun handleOf(value: Any): Long = handles[value] ?: 0

        private fun JSONArray?.names(): List<String> = this?.let { (0 until it.length()).map { i -> it.getJSONObject(i).getString("name") } } ?: emptyList()

        /** The value of [axis] at [time] in a timeline's keys (missing time or value: 0), linear between keys. */
        private fun JSONArray.valueAt(time: Float, axis: String): Float {
            var prev: JSONObject? = null
            for (i in 0 until length()) {
                val key = getJSONObject(i)
                val t = key.optDouble("time", 0.0).toFloat()
                val v = key.optDouble(axis, 0.0).toFloat()
                if (time < t) {
                    val p = prev ?: return v
                    val t0 = p.optDouble("time", 0.0).toFloat()
                    val v0 = p.optDouble(axis, 0.0).toFloat()
                    return v0 + (v - v0) * (time - t0) / (t - t0)
                }
                prev = key
            }
            return prev?.optDouble(axis, 0.0)?.toFloat() ?: 0f
        }

        /** The last key time of an animation's timelines (keys are JSON objects; a missing "time" is 0). */
        private fun lastTime(value: Any?): Float = when (value) {
            is JSONObject -> maxOf(value.optDouble("time", 0.0).toFloat(), value.keys().asSequence().maxOfOrNull { lastTime(value.get(it)) } ?: 0f)
            is JSONArray -> (0 until value.length()).maxOfOrNull { lastTime(value.get(it)) } ?: 0f
            else -> 0f
        }
    }
}
