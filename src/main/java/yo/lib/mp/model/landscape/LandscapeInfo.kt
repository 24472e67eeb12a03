/*
 * Keeps the metadata for one landscape: its manifest, views, trial and like state, custom JSON
 * attributes and per-orientation transforms, all tied to one thread through InterThreadObject.
 * Tracked setters check the thread and seal, then call invalidateAll, which fills a pending
 * LandscapeInfoDelta through requestDelta and invalidates validateAction. validate() later hands
 * that delta to onChange listeners. A copy living on another thread is linked to its main-thread
 * counterpart by the task from syncToMainInfo, and changes are then mirrored both ways by posting
 * sealed copies into setContent. The isThreadCopy flag on the delta stops a mirrored change from
 * being sent straight back to where it came from.
 */
package yo.lib.mp.model.landscape

import app.util.Clock
import app.DebugFlags
import report.ErrorReporter
import server.ServerConfig
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.file.PathUtils
import rs.core.file.StoragePaths
import util.json.JsonUtils
import rs.core.task.Task2
import rs.core.thread.InterThreadObject
import rs.core.thread.ThreadAction
import yo.lib.mp.model.landscape.ui.CustomJsonBooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

class LandscapeInfo(val id: String) : InterThreadObject() {
    /**
     * Reading manifest before setManifest has run throws, because the property is lateinit;
     * hasManifest tells callers whether it is set.
     */
    private lateinit var _manifest: LandscapeManifest
    /**
     * Views are copied or updated by setContent and created by setManifest; setManifest expects
     * one of them to have a null id.
     */
    private val _views = ArrayList<LandscapeViewInfo>()
    /**
     * Assigned only inside ThreadInitTask, on the main thread; check isMainInfoAvailable before
     * reading it.
     */
    lateinit var mainInfo: LandscapeInfo
        private set
    /**
     * Not tracked: changing it does not mark the delta, so it raises no onChange by itself.
     */
    var localPath: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            // Under the debug flag, a value that still carries a file scheme is rejected; init
            // strips the scheme before assigning.
            if (DebugFlags.enabled && value != null && value.startsWith("file://")) {
                throw IllegalArgumentException("path must NOT contain schema")
            }
            if (DebugFlags.enabled && id.startsWith("content://")) {
                throw IllegalArgumentException("Document landscapes do NOT have local path")
            }
            field = value
        }
    /**
     * Selected by getOrientationInfo and setOrientationInfo, with 1 for portrait and 2 for
     * landscape.
     */
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    /**
     * Lazy, so repeated syncToMainInfo calls return one shared task instance.
     */
    private val threadInitTask: ThreadInitTask by lazy { ThreadInitTask() }

    /**
     * JsonObject compares by content, so assigning equal content does not invalidate.
     */
    var customJson: JsonObject? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var serverInfo: ServerLandscapeInfo? = null
    /**
     * This and the similar setters return early on an equal value, so a setContent call that
     * copies unchanged values leaves no delta behind.
     */
    var filesExpirationGmt: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    @JvmField
    var hasManifest: Boolean = false
    var timestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialTimestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialDaysCounter = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRewardedTrial = false
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var onChange: EventDispatcher<DeltaEvent> = EventDispatcher<DeltaEvent>(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    var isNew: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var likeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Plain field with no invalidation; changing it alone raises no onChange.
     */
    var serverVersionCheckTimestamp: Long = 0

    var openCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Runs on the main thread whenever mainInfo dispatches. It ignores deltas that mainInfo
     * received from a thread copy, and otherwise posts a sealed snapshot of mainInfo to this
     * object's own thread.
     */
    private val onMainInfoChange = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            val dv = value as DeltaEvent
            val thisInfo = dv.data as LandscapeInfoDelta
            if (thisInfo.isThreadCopy) return
            val info = mainInfo.copy()
            info.seal()
            // With no threadController, nothing is posted and the change is not mirrored.
            threadController?.run {
                post {
                    setContent(info)
                    // Marks the delta created by setContent as coming from main, so validate()
                    // does not push it back.
                    delta?.isThreadCopy = true
                }
            }
        }
    }

    /**
     * Pending changes since the last validate(); null means nothing is pending.
     */
    private var delta: LandscapeInfoDelta? = null

    init {
        if (id.startsWith("file://")) {
            localPath = id.replace("file://", "")
        } else if (id.startsWith("assets://")) {
            localPath = id.replace("assets://", "")
        } else if (id.startsWith("document://")) {
            localPath = StoragePaths.getDocumentPath(id)
        } else if (id.startsWith("/")) {
            throw IllegalStateException("Absolute file paths as id are not allowed. Id cannot start with \"/\"")
        }
    }

    val manifest: LandscapeManifest
        get() = _manifest

    val views: List<LandscapeViewInfo>
        get() = _views

    val defaultView: LandscapeViewInfo
        get() {
            assertThread()
            return views[0]
        }

    val isMainInfoAvailable: Boolean
        get() = this::mainInfo.isInitialized

    /**
     * requestDelta invalidates this action and apply() validates it; those calls are how a pending
     * delta reaches validate() on the owning thread, or on the main thread when there is no
     * controller.
     */
    private val validateAction = ThreadAction(::validate, "Landscape.validate()", threadController ?: Clock.mainThread())

    /**
     * Clears delta before dispatching, so listeners that change fields start a fresh delta instead
     * of mutating the one being delivered.
     */
    internal fun validate() {
        assertThread()
        val delta = this.delta ?: return
        this.delta = null
        // Only a copy linked to mainInfo pushes its own changes back. Deltas marked isThreadCopy
        // came from main and are only dispatched locally.
        if (this::mainInfo.isInitialized && !delta.isThreadCopy) {
            val info = copy()
            info.seal()
            Clock.mainThread().post {
                mainInfo.setContent(info)
                mainInfo.delta?.isThreadCopy = true
            }
        }
        val d = DeltaEvent(Event.defaultType(), delta)
        onChange.dispatch(d)
    }

    /**
     * Also registers the view as an inter-thread child; setContent removes those children when it
     * rebuilds the list.
     */
    fun addView(view: LandscapeViewInfo) {
        _views.add(view)
        addInterThreadChild(view)
    }

    fun apply() {
        assertThread()
        validateAction.validate()
    }

    /**
     * The new instance runs init with the same id first. setContent then overwrites localPath only
     * when the source has a non-null value.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    fun disLike() {
        assertThread()
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    /**
     * Posted to the main thread, because ThreadInitTask added the listener there.
     */
    fun dispose() {
        Clock.mainThread().post {
            if (this::mainInfo.isInitialized) {
                mainInfo.onChange.removeListener(onMainInfoChange)
            }
        }
    }

    /**
     * A null viewId matches the view whose id is null; the first match in list order wins.
     */
    fun findViewById(viewId: String?): LandscapeViewInfo? {
        for (v in views) {
            if (v.id == viewId) return v
        }
        return null
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = JsonUtils.getBoolean(customJson, key, default)

    fun getFloat(key: String, default: Float = Float.NaN): Float = JsonUtils.getFloat(customJson, key, default)

    fun getJson(path: String): JsonElement? = JsonUtils.getElement(customJson, path)

    fun getLong(key: String, default: Long): Long = JsonUtils.getLong(customJson, key, default)

    /**
     * Returns the live object. Changes made to it do not mark the delta.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        // 1 - portrait, 2 - landscape
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun getTimestamp(key: String): Long = getLong(key, 0)

    /**
     * Fails on a sealed instance; it flags the whole delta rather than single fields.
     */
    fun invalidateAll() {
        assertThread()
        assertSeal()
        requestDelta().all = true
    }

    fun isContentUri(): Boolean = isContentUrl(id)

    fun isLiked() = likeStatus == LikeStatus.LIKED

    fun isNative(): Boolean = isNative(id)

    /**
     * Two built-in ids are always premium. Otherwise the server flag decides, and a missing
     * serverInfo counts as not premium.
     */
    fun isPremium(): Boolean {
        return id == "com.yowindow.station" || id == "com.yowindow.ocean"
                || serverInfo?.isPremium ?: false
    }

    /**
     * A counter of 0 means no trial. An unset start counts as active. With counter 3 and a start
     * two days ago, 2*86400000 < 3*86400000, so the result is true; at four days it is false.
     */
    fun isTrialMode(): Boolean {
        if (trialDaysCounter == 0) return false
        return TimeUtils.isUnset(trialTimestamp) || (Clock.now() - trialTimestamp) < trialDaysCounter * 86400000L
    }

    fun like() {
        assertThread()
        if (likeStatus == LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var result = delta
        if (result == null) {
            result = LandscapeInfoDelta(this)
            delta = result
        }
        // Only a copy linked to main resets the flag; the main info itself keeps whatever flag the
        // pending delta already had.
        if (this::mainInfo.isInitialized) {
            // do not apply changes coming from main info
            result.isThreadCopy = false
        }
        validateAction.invalidate()
        return result
    }

    fun resetTimestamp(key: String) {
        setTimestamp(key, 0)
    }

    /**
     * Builds a new map and assigns a new JsonObject so the customJson setter sees a change, then
     * apply() delivers it right away.
     */
    fun setAttribute(key: String, value: JsonObject?) {
        val map = JsonUtils.toMutableMap(customJson)
        JsonUtils.putObject(map, key, value)
        customJson = JsonObject(map)
        apply()
    }

    /**
     * Copies content to this object
     */
    fun setContent(ob: LandscapeInfo) {
        // The manifest is applied first so its views exist before counts are compared. Equal
        // counts update the existing views in place and keep their identity; unequal counts
        // rebuild the list from copies.
        assertThread()
        if (ob.hasManifest) {
            setManifest(ob.manifest)
        }
        serverInfo = ob.serverInfo
        if (views.size != ob.views.size) {
            _views.forEach {
                removeInterThreadChild(it)
            }
            _views.clear()
            for ((i, vi) in ob.views.withIndex()) {
                if (!ob.hasManifest || i < ob.manifest.views.size) {
                    // views beyond those declared in the manifest are skipped
                    addView(vi.copy(this))
                }
            }
        } else for ((i, vi) in ob.views.withIndex()) {
            views[i].setContent(vi)
        }
        // Each assignment below goes through its setter, so only values that differ add to the
        // delta.
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        isRewardedTrial = ob.isRewardedTrial
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp

        // A null source path keeps this instance's own localPath, for example the one init derived
        // from the id.
        if (ob.localPath != null) {
            localPath = ob.localPath
        }
        openCounter = ob.openCounter

        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)

        // Assigned last, so it invalidates only when the content differs.
        customJson = ob.customJson
    }

    fun setGmtTimestamp(key: String) {
        setTimestamp(key, TimeUtils.now())
    }

    /**
     * Seals the manifest, then creates a view for each manifest view id that is not present yet.
     * checkNotNull throws if no view has a null id, because that view takes value.defaultView.
     */
    fun setManifest(value: LandscapeManifest) {
        assertThread()
        _manifest = value
        if (!value.isSealed) value.seal()
        hasManifest = true
        for (m in value.views) {
            val viewId = m.id
            var vi = findViewById(viewId)
            if (vi == null) {
                vi = LandscapeViewInfo(this)
                vi.id = viewId
                addView(vi)
            }
            vi.setManifest(m)
        }
        checkNotNull(findViewById(null)).setManifest(value.defaultView)

        val propertiesUi = this.manifest.propertiesUi
        val controls = propertiesUi?.children
        if (controls != null) {
            for (control in controls) {
                if (!(control is LandscapeCheckBox)) continue
                // Repos for check boxes are only created on the main thread, and only where none
                // exists, so repeated calls keep the first repo.
                if (threadController == Clock.mainThread() && control.repo == null) {
                    control.repo = CustomJsonBooleanRepo(this, control.id, control.default)
                }
            }
        }
        // Marks only the manifest flag in the delta, not all.
        requestDelta().manifest = true
    }

    /**
     * Replaces the reference without requesting a delta, so listeners are not notified.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> {
                portraitInfo = info
            }
            2 -> {
                landscapeInfo = info
            }
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun setTimestamp(key: String, timestamp: Long) {
        // Stored with default 0 through JsonUtils.putLong; resetTimestamp writes that default.
        setAttribute(key, timestamp, 0)
    }

    fun setAttribute(key: String, value: Long, defaultValue: Long) {
        val map = JsonUtils.toMutableMap(customJson)
        JsonUtils.putLong(map, key, value, defaultValue)
        customJson = JsonObject(map)
        apply()
    }

    fun setAttribute(key: String, value: Boolean) {
        val map = JsonUtils.toMutableMap(customJson)
        JsonUtils.putBoolean(map, key, value)
        customJson = JsonObject(map)
        apply()
    }

    fun setAttribute(key: String, value: Float, defaultValue: Float = Float.NaN) {
        val map = JsonUtils.toMutableMap(customJson)
        // Float equality follows IEEE rules, so a NaN value with the NaN default never matches
        // here and goes to putFloat; equal finite values remove the key.
        if (value == defaultValue) {
            map.remove(key)
        } else {
            JsonUtils.putFloat(map, key, value)
        }
        customJson = JsonObject(map)
        apply()
    }

    /**
     * Throws in test mode when called on the main thread. The caller starts the returned task and
     * waits for it to finish before relying on mainInfo.
     */
    fun syncToMainInfo(): Task2 {
        check(!(threadController == Clock.mainThread() && Clock.isTestMode))
        return threadInitTask
    }

    override fun toString(): String {
        var result = """
id=$id
localPath=$localPath
isNew=$isNew
isNotified=$isNotified
isRedownloadPending=$isRedownloadPending
isReloadPending=$isReloadPending
isPremium=${isPremium()}
isLiked=${isLiked()}
filesExpirationGmt=${TimeUtils.formatTimestamp(filesExpirationGmt)}
timestamp=${TimeUtils.formatTimestamp(timestamp)}
serverVersionCheckTimestamp=${TimeUtils.formatTimestamp(serverVersionCheckTimestamp)}
trialTimestamp=${TimeUtils.formatTimestamp(trialTimestamp)}
trialDaysCounter=$trialDaysCounter
isRewardedTrial=$isRewardedTrial
likeStatus=$likeStatus
openCounter=$openCounter
        """.trimIndent()
        // Sections below are appended only when present: manifest, server info, the orientation
        // transforms that exist, then each view by index.
        if (hasManifest) {
            result += "\nmanifest...\n$manifest"
        }
        serverInfo?.apply {
            result += "\nserverInfo...\n$this"
        }
        if (portraitInfo.transform != null) {
            result += "\nportraitInfo...\n${portraitInfo.toJsonString()}"
        }
        if (landscapeInfo.transform != null) {
            result += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}"
        }
        for ((i, view) in views.withIndex()) {
            result += "\nview$i\n$view"
        }
        return result
    }

    /**
     * A null transform means no saved framing for that orientation.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        /**
         * A non-object input returns false and leaves transform unchanged. Scale defaults to 1,
         * and x and y are read only when a "pan" object exists.
         */
        fun readJson(element: JsonElement): Boolean {
            val t = LandscapeTransform()
            if (element !is JsonObject) return false
            this.transform = t
            t.scale = JsonUtils.getFloat(element, "scale", 1f)
            val pan = JsonUtils.getObject(element, "pan")
            if (pan != null) {
                t.pan.values[0] = JsonUtils.getFloat(pan, "x", 0f)
                t.pan.values[1] = JsonUtils.getFloat(pan, "y", 0f)
            }
            return true
        }

        /**
         * Reuses the existing transform through assign when both sides have one, copies when only
         * the source has one, and clears when the source has none.
         */
        fun setContent(ob: OrientationInfo) {
            val t = transform
            val ot = ob.transform
            if (t == null) {
                transform = null
                if (ot != null) {
                    transform = LandscapeTransform(ot)
                }
            } else {
                if (ot != null) {
                    t.assign(ot)
                } else transform = null
            }
        }

        fun toJsonString(): String? {
            return if (transform != null) {
                val map = LinkedHashMap<String, JsonElement>()
                writeJson(map)
                JsonUtils.toJsonString(JsonObject(map))
            } else null
        }

        /**
         * Writes nothing without a transform; otherwise it writes "scale" and a nested "pan"
         * object with "x" and "y".
         */
        fun writeJson(map: MutableMap<String, JsonElement>) {
            val t = transform ?: return
            JsonUtils.putNumber(map, "scale", t.scale)
            val pan = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(pan, "x", t.pan.values[0])
            JsonUtils.putFloat(pan, "y", t.pan.values[1])
            JsonUtils.putObject(map, "pan", JsonObject(pan))
        }

        companion object {

            /**
             * Returns null for null or empty text, for text JsonUtils.parse cannot read, and for
             * input that readJson rejects.
             */
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                if (s == null || s == "") {
                    return null
                }
                val result = JsonUtils.parse(s) ?: return null
                val element: JsonElement? = result
                if (element == null) {
                    ErrorReporter.logException(IllegalStateException("no JSON element"))
                    return null
                }
                val info = OrientationInfo()
                if (!info.readJson(element)) {
                    return null
                }
                return info
            }

        }
    }

    /**
     * fromInt maps an int back by status; an unknown value such as 2 throws through checkNotNull.
     */
    enum class LikeStatus(val status: Int) {
        DEFAULT(0), LIKED(1), DISLIKED(-1);

        companion object {
            fun fromInt(value: Int) = checkNotNull(values().firstOrNull { it.status == value })
        }
    }

    inner class ThreadInitTask : Task2() {
        /**
         * Hops to the main thread to fetch the shared info, then back to the task's thread to
         * apply a sealed copy. Cancellation is checked before each hop's work.
         */
        override fun doStart() {
            val c = this
            val thisInfo = this@LandscapeInfo
            Clock.mainThread().post {
                if (c.isCancelled) return@post
                val info = LandscapeInfoCollection.get(thisInfo.id)
                thisInfo.mainInfo = info
                if (info.views.isEmpty()) {
                    ErrorReporter.also {
                        it.warn("id", info.id)
                        it.warn("rootDomain", ServerConfig.getRootDomain())
                    }
                    throw IllegalStateException("info.views.size is empty")
                }
                // The copy is sealed on main before posting, so the other thread gets a snapshot
                // that cannot be mutated.
                val info2 = thisInfo.mainInfo.copy()
                if (info2.views.isEmpty()) {
                    error("Check failed.")
                }
                info2.seal()
                c.threadController.post {
                    if (c.isCancelled) return@post
                    thisInfo.setContent(info2)
                    if (thisInfo.views.size == 0) error("Check failed.")
                    // Marks the resulting delta as coming from main, so validate() dispatches it
                    // without posting it back.
                    thisInfo.delta?.isThreadCopy = true
                    c.done()
                }
                // Registered in the same main-thread block that read mainInfo, so any later main
                // change is mirrored via onMainInfoChange.
                thisInfo.mainInfo.onChange.addListener(thisInfo.onMainInfoChange)
            }
        }
    }

    companion object {
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val PHOTO_MIME_TYPE = "image/jpeg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"

        const val MASK_FILE_NAME = "mask.png"
        const val MASK_MIME_TYPE = "image/png"

        const val WATER_MASK_FILE_NAME = "water_mask.png"

        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val MANIFEST_FILE_NAME = "landscape.$MANIFEST_FILE_EXTENTION"
        const val ARCHIVE_FILE_NAME = "landscape.yla"
        const val FILE_EXTENSION = "yla"
        const val FILE_NAME_SUFFIX = ".$FILE_EXTENSION"
        const val MIME_TYPE = "application/yowindow"

        const val NO_MEDIA_FILE_NAME = ".nomedia"

        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"

        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            // Local means one of four schemes: file, document, assets or content.
            return landscapeId.startsWith("file://")
                    || landscapeId.startsWith("document://")
                    || landscapeId.startsWith("assets://")
                    || landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        /**
         * Case-insensitive suffix check against "yla" without the dot, so "x.YLA" matches.
         */
        fun isYlaUrl(landscapeId: String) = landscapeId.endsWith(FILE_EXTENSION, true)

        @JvmStatic
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            var result: String = id
            if (id.indexOf("file://") == 0) {
                result = result.substring("file://".length)
            }
            if (result.indexOf("assets://") == 0) {
                result = result.substring("assets://".length)
            }
            return result
        }

        fun isNative(landscapeId: String) = NativeLandscapeIds.isNative(landscapeId)

        @JvmStatic
        fun isAssetsUrl(landscapeId: String) = landscapeId.startsWith("assets://")

        @JvmStatic
        fun isContentUrl(landscapeId: String) = landscapeId.startsWith("content://")

        fun authoredCachedUrl(landscapeId: String, relativePath: String? = null): String {
            val fileName = StoragePaths.getDocumentPath(landscapeId)
            var result = "cache://landscape/my/unzip/" + PathUtils.getFileName(fileName)
            if (relativePath != null) result += "/" + relativePath
            return result
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String) = "file://$absolutePath"
    }
}
