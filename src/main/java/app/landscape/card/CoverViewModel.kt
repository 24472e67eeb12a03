/*
 * Loads a landscape's cover image and the facts shown beside it for a card view. The view first
 * assigns the callbacks and then passes the item through onViewCreated. loadCover chooses a cover
 * source from the kind of landscape id and hands thumbnail and cover URLs to those callbacks. At
 * the same time it fills the author, night-view and water properties, either straight from the
 * info collection for native landscapes or through an asynchronous manifest load. isLoading stops
 * loads from overlapping: an item that changes mid-load sets reloadPending, and onCoverLoaded then
 * starts loadCover again with the newest item.
 */
package app.landscape.card

import app.http.transfer.IdEncoder
import app.settings.LandscapeViewItem
import app.init.AppInitializer
import app.data.Bundle2
import rs.core.log
import rs.core.event.BooleanProperty
import rs.core.event.ListenerFactory
import rs.core.file.FsPath
import rs.core.task.TaskResult
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel : Actor() {
    /**
     * Assigned only when a manifest names a non-empty photo author; until then
     * invokePhotoAuthorCallback does nothing.
     */
    private var photoAuthorAction: (() -> Unit)? = null
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Set when a new item arrives while a load is running, so onCoverLoaded can start one more
     * load.
     */
    private var reloadPending = false
    val isLoading = BooleanProperty(false)
    val isLoadingItem = BooleanProperty(false)
    /** The full cover is shown (set by the cover's view). */
    val isLoaded = BooleanProperty(false)
    /** The cover's status and info lines: what they tell is shown nowhere, so both stay hidden (README). */
    val statusVisible = BooleanProperty(false)
    val infoVisible = BooleanProperty(false)
    @JvmField
    val photoAuthor = BooleanProperty<String?>(null)
    @JvmField
    val hasNightView = BooleanProperty(false)
    @JvmField
    val hasWater = BooleanProperty(false)

    /**
     * These callbacks are lateinit, so the view must assign them before onViewCreated; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var onLoadCover: (String) -> Unit
    lateinit var onLoadCoverForItem: (LandscapeViewItem) -> Unit
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var landscapeItem: LandscapeViewItem
        private set

    lateinit var nativeLandscapeThumbnailUriFactory: (String?) -> String
    lateinit var onOpenUrl: (String) -> Unit

    /**
     * The listeners are removed before cancelling, so a cancelled task never reaches
     * onManifestLoaded.
     */
    private fun cancelManifestLoad() {
        val task = manifestLoadTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        manifestLoadTask = null
    }

    fun loadCover() {
        log("CoverViewModel", "load: $landscapeItem")
        // A second call while loading throws IllegalStateException; callers such as onItemUpdated
        // avoid this by checking isLoading first.
        check(!isLoading.value) {
            "Already loading"
        }
        AppInitializer.ensureInitialized()
        // This class never sets the flag back to false, so setIsLoading(false) must be called
        // before the next loadCover.
        setIsLoading(true)
        reloadPending = false
        // Info loading starts before the id branches, so the flags load even for local and
        // content-URL items, which return early.
        loadInfo()
        val id = landscapeItem.landscapeId
        val coverUrl: String? = if (LandscapeInfo.isRemote(id)) {
            val uri = LandscapeServer.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
            val rootDir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val path = IdEncoder.encode(uri)
            "file://" + (FsPath(rootDir.path, path)).path
        } else if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
            // The whole item goes to the view, and no thumbnail or cover URL is built here.
            onLoadCoverForItem(landscapeItem)
            return
        } else if (LandscapeInfo.isNative(id)) {
            LandscapeServer.createNativeLandscapeCoverDownloadUri(landscapeItem.shortId)
        } else {
            // Ids of any other kind give null, which checkNotNull below turns into an
            // IllegalStateException.
            null
        }
        checkNotNull(coverUrl)
        // The thumbnail is requested before the cover. A remote item with no thumbnailUrl is
        // passed an empty string.
        if (LandscapeInfo.isNative(id)) {
            val shortId = NativeLandscapeIds.findShortId(id)
            val url = nativeLandscapeThumbnailUriFactory(shortId)
            onLoadThumbnail(url)
        } else if (LandscapeInfo.isRemote(id)) {
            val url = landscapeItem.thumbnailUrl
            onLoadThumbnail(url ?: "")
        }
        onLoadCover(coverUrl)
    }

    /**
     * For native ids the info is read synchronously from the collection, and if it is missing the
     * flags keep their earlier values.
     */
    private fun loadInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
            return
        }
        val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
        if (info != null) {
            populateLandscapeInfo(info)
        }
    }

    private fun startManifestLoad() {
        // Only one manifest load runs at a time; a pending load is cancelled before a new one starts.
        cancelManifestLoad()
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.add(ListenerFactory.create {
            onManifestLoaded(task, it)
        })
        manifestLoadTask = task
        task.start()
    }

    /**
     * On failure only the task reference is cleared. On success the info is looked up again in the
     * collection, and it is copied onto the item only if the item has none.
     */
    private fun onManifestLoaded(task: LandscapeManifestLoadTask, event: TaskResult) {
        if (task.isSuccess()) {
            val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (info != null) {
                if (landscapeItem.landscapeInfo == null) {
                    landscapeItem.landscapeInfo = info
                }
                populateLandscapeInfo(info)
            }
        }
        manifestLoadTask = null
    }

    private fun populateLandscapeInfo(info: LandscapeInfo) {
        // Without a manifest nothing changes. An empty author leaves photoAuthorAction as it was.
        if (!info.hasManifest) {
            log("populateLandscapeInfo: manifest NOT loaded")
            return
        }
        val photoAuthor = info.manifest.defaultView.getPhotoAuthor()
        this.photoAuthor.value = photoAuthor
        if (!photoAuthor.isNullOrEmpty()) {
            val photoUrl = info.manifest.defaultView.getPhotoUrl()
            // A null photoUrl makes the action a no-op through openPhotoUrl.
            photoAuthorAction = { openPhotoUrl(photoUrl, this) }
        }
        hasNightView.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        hasWater.value = info.manifest.defaultView.water != null
    }

    override fun onDispose() {
        // The manifest load is cancelled before the properties are disposed, so its finish handler
        // cannot write to them.
        cancelManifestLoad()
        isLoading.dispose()
        isLoadingItem.dispose()
        photoAuthor.dispose()
        hasNightView.dispose()
    }

    fun invokePhotoAuthorCallback() {
        photoAuthorAction?.invoke()
    }

    fun onCoverLoaded() {
        log("CoverViewModel", "onCoverLoaded: isReloadPending=$reloadPending")
        // Reloading here relies on isLoading having been reset already, because loadCover checks
        // it.
        if (reloadPending) {
            loadCover()
        }
    }

    fun onItemUpdated(item: LandscapeViewItem) {
        log("CoverViewModel", "onItemUpdated: item=$item")
        landscapeItem = item
        // The item is replaced at once, but the reload waits until the running load reports
        // through onCoverLoaded.
        if (isLoading.value) {
            reloadPending = true
            return
        }
        loadCover()
    }

    fun onLandscapeInfoUpdated(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    fun loadCoverForItem() {
        // Throws if isLoadingItem is true, and skips all id-based branching.
        check(!isLoadingItem.value)
        onLoadCoverForItem(landscapeItem)
    }

    fun onViewCreated(args: Bundle2) {
        // The "item" JSON string is required: if it is missing, requireNotNull throws
        // IllegalArgumentException. Stub items are rejected by the check below.
        val item = LandscapeViewItem.fromJsonString(requireNotNull(args.getString("item")))
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
        if (info != null) {
            item.landscapeInfo = info
        }
        landscapeItem = item
        log("CoverViewModel", "onViewCreated: item=$landscapeItem")
        check(!landscapeItem.isStub)
        // If a load is already running, reloadPending is left as it is.
        if (isLoading.value) return
        reloadPending = false
        loadCover()
    }

    fun cancelLoad() {
        // Only the manifest load is stopped, while isLoading and any cover loads started through
        // the callbacks are left as they are.
        cancelManifestLoad()
    }

    fun setIsLoading(value: Boolean) {
        // Returns early when the value is unchanged, so only real changes are stored and logged.
        if (value == isLoading.value) return
        isLoading.value = value
        log("CoverViewModel", "setIsLoading: $value")
    }

    companion object {
        private fun openPhotoUrl(photoUrl: String?, viewModel: CoverViewModel) {
            if (photoUrl == null) return

            viewModel.onOpenUrl(photoUrl)
        }
    }
}
