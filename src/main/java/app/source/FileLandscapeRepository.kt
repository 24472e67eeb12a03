/*
 * Lists landscapes stored as local folders or .yla archives for one category and builds full view
 * items from them when asked. getItems may first run the author-folder migration, then lists the
 * category folder as stub items sorted newest first and keeps them in items. loadItem starts one
 * FileLoadTask per id, and that task reaches buildLandscapeItem through buildItemFor. That method
 * reads the landscape.ywlj manifest from the folder or from inside the archive, posts the info
 * into LandscapeInfoCollection on the thread controller, and hands the finished item to the
 * callback. The companion builds items straight from a LandscapeInfo, deletes landscape files and
 * names thumbnail folders, which DocumentsLandscapeRepository also uses.
 */
package app.source

import app.category.LandscapeReferenceUpdater
import report.ErrorReporter
import app.init.AppInitializer
import config.FeatureFlags
import app.permission2.PermissionType
import config.FeatureFlags as PlatformInfo
import env.PlatformEnv
import app.settings.LandscapeViewItem
import app.thumbnail.ThumbnailNames
import app.util.AdsState
import app.util.Clock
import app.zipdownload.ZipUtils
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.file.FileLoader
import rs.core.file.FileRef
import rs.core.file.LocalFile
import rs.core.file.PathUtils
import util.json.JsonUtils
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils

/**
 * Any category string is accepted here, but isNameAllowed and getItems throw
 * IllegalArgumentException through resolveCategoryDir for anything other than "author" or
 * "recent".
 */
internal class FileLandscapeRepository(private val category: String): LandscapeSource() {
    private var active = false
    private var showAsNew = false
    private val logTag = "FileLandscapeRepository::$category"
    /**
     * Holds the entries from the latest successful getItems call, cleared and refilled each time;
     * buildLandscapeItem finds the LocalFile here by landscape id.
     */
    private val items = ArrayList<Entry>()
    /**
     * Holds running tasks keyed by landscape id, so repeated loadItem calls for an id are ignored
     * while its task runs.
     */
    private val pendingTasks = LinkedHashMap<String, FileLoadTask>()

    init {
        p(logTag, "INIT")
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setShowAsNew(value: Boolean) {
        showAsNew = value
    }

    /**
     * The folder is resolved anew on each call rather than stored.
     */
    private fun resolveCategoryDir(): LocalFile {
        return when (category) {
            "author" -> LandscapeUtils.getAuthoredLandscapesDir()
            "recent" -> LocalFile(Disk.getStorageDirPath(4))
            else -> throw IllegalArgumentException("Unexpected category ${category}")
        }
    }

    override fun isNameAllowed(landscapeId: String): Boolean {
        return landscapeId.startsWith("file://" + resolveCategoryDir().getAbsolutePath())
    }

    override fun canEdit(landscapeItem: LandscapeViewItem):Boolean {
        return deleteLandscape(landscapeItem)
    }

    override fun isReady(): Boolean {
        // Reads as follows: true when the storage permission is skipped; otherwise true when the
        // storage permission is granted, or when the category is "author" and document storage is
        // enabled.
        return if (PlatformInfo.skipsStoragePermission()) true else FeatureFlags.isGranted(PermissionType.STORAGE)
                || category == "author" && FeatureFlags.isSafEnabled()
    }

    override fun getItems(): List<LandscapeViewItem> {
        val platform = Platform()
        // Migration runs only for the author category, and only when the platform reports that it
        // is needed.
        if (platform.isMigrationNeeded() && category == "author") {
            p(logTag, "loadInfoAndViewItems: performing migration")
            val ok = platform.migrate()
            p(logTag, "loadInfoAndViewItems: finished ok=${ok}")
            // A failed migration is reported, but listing still goes on.
            if (!ok) {
                ErrorReporter.report(IllegalStateException("Landscape migration failed"))
            }
            val migrationInfoMap: Map<String, String?> = platform.getMigrationMap()
            // A non-empty migration map goes to LandscapeReferenceUpdater in a posted call, so
            // references are updated after this method returns.
            if (!migrationInfoMap.isEmpty()) {
                Clock.threadController().post {
                    applyMigration(migrationInfoMap)
                }
            }
        }
        val rawItems = ArrayList<Entry>()
        p(logTag, "searching for landscape files in ${resolveCategoryDir().getAbsolutePath()}")
        val files = resolveCategoryDir().listFiles()
        // A folder that cannot be listed gives an empty list and leaves the previous call's items
        // in place.
        if (files == null) return emptyList()
        for (file in files) {
            // Hidden entries, whose names start with a dot, are skipped.
            if (file.getName().startsWith(".")) continue
            val landscapeId: String
            // Under scoped storage the id is the plain file path; otherwise LandscapeInfo builds
            // it from the absolute path.
            if (PlatformEnv.isScopedStorage()) {
                landscapeId = file.getPath()
            } else {
                landscapeId = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.getAbsolutePath())
            }
            val item = LandscapeViewItem(category, landscapeId)
            item.timestamp = file.lastModified()
            item.isStub = true
            item.needsLoading = true
            rawItems.add(Entry(item, file))
        }
        rawItems.sortWith(dateComparator())

        val items = rawItems.map { it.item }
        this.items.clear()
        this.items.addAll(rawItems)
        return items
    }

    override fun loadItem(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        // Only one task runs per id: repeated calls are ignored until the running task finishes.
        if (pendingTasks.containsKey(item.landscapeId)) return
        val task = FileLoadTask(this, item)
        pendingTasks[item.landscapeId] = task
        task.onFinishSignal.add {
            // The key is removed whatever the result, and a null result skips the callback.
            pendingTasks.remove(item.landscapeId)
            task.getResult()?.let { result -> callback.invoke(result) }
        }
        task.start()
    }

    private fun applyMigration(migrationInfoMap: Map<String, String?>) {
        LandscapeReferenceUpdater.updateLandscapeReferences(migrationInfoMap)
    }

    private fun buildLandscapeItem(item: LandscapeViewItem): LandscapeViewItem? {
        AppInitializer.ensureInitialized()
        // The lookup uses the last getItems snapshot, and an unknown id gives null.
        val entry = items.firstOrNull { it.item.landscapeId == item.landscapeId } ?: return null
        val file = entry.file
        val text: String?
        if (file.isDirectory()) {
            // A folder landscape keeps its manifest as landscape.ywlj directly inside it; a file
            // that cannot be read is logged and gives null.
            val manifestPath = file.getAbsolutePath() + "/" + "landscape.ywlj"
            text = FileLoader.readText(manifestPath)
            if (text == null) {
                rs.core.severe("manifest file load error, path=${manifestPath}")
                return null
            }
        } else {
            val ext = PathUtils.getFileExtension(file.getAbsolutePath())
            // Any other file must end in .yla, in any letter case; the manifest is then read from
            // the landscape.ywlj entry of that archive.
            if (ext?.lowercase() != "yla".lowercase()) {
                rs.core.severe("Unexpected landscape file, path=${file.getAbsolutePath()}")
                return null
            }
            val entryStream = ZipUtils.readEntryFromFile(file, "landscape.ywlj")
            text = entryStream.text
            if (text == null) return null
        }
        val json = JsonUtils.parseObject(text)
        val manifest = LandscapeManifest()
        // Text that cannot be parsed leaves the manifest unread and unsealed; the hasManifest
        // check below then decides whether the item is dropped.
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        if (MpLogger.rd) {
            p(logTag, "manifest loading ok=${json != null && !manifest.views.isEmpty()} for ${file.getPath()}")
        }
        val landscapeInfo = LandscapeInfo(item.landscapeId)
        landscapeInfo.setManifest(manifest)
        if (!landscapeInfo.hasManifest) {
            rs.core.severe("loadItems: ERROR manifest not loaded ${file.getAbsolutePath()}")
            return null
        }
        storeInfo(landscapeInfo)
        val result = LandscapeViewItem(item.category, item.landscapeId)
        result.landscapeInfo = landscapeInfo
        result.timestamp = file.lastModified()
        // Only authored landscapes outside scoped storage get a thumbnail path here.
        if (category == "author" && !PlatformEnv.isScopedStorage()) {
            result.thumbnailUrl = "file://" + getLandscapeDir(landscapeInfo).getAbsolutePath()
        }
        var landscapeTitle = file.getName()
        // The suffix strip is case-sensitive: "Lake.yla" becomes "Lake", while "Lake.YLA" keeps
        // its extension.
        if (landscapeTitle.endsWith(".yla")) {
            landscapeTitle = landscapeTitle.substring(0, landscapeTitle.length - 4)
        }
        result.title = landscapeTitle
        // The title is shown only when showAsNew is set and the name is not empty.
        result.showTitle = showAsNew && !landscapeTitle.isNullOrEmpty()
        result.supportsActionMode = true
        return result
    }

    /**
     * Sorts newest first: for timestamps 100 and 200 it returns 1, which places the 200 entry
     * ahead.
     */
    private fun compareByDate(o1: Entry, o2: Entry): Int {
        val a = o1.item.timestamp
        val b: Long = o2.item.timestamp
        if (a < b) return 1
        if (a == b) {
            return 0
        }
        return -1
    }

    /**
     * A new Comparator is built on each call.
     */
    private fun dateComparator(): Comparator<Entry> {
        return Comparator<Entry> { a, b ->
            compareByDate(a, b)
        }
    }

    /**
     * Caches the landscape info in the landscape collection
     */
    private fun storeInfo(info: LandscapeInfo) {
        // The collection is updated in a posted call, so the entry may appear only after this
        // returns.
        Clock.threadController().post {
            storeInfoInCollection(info)
        }
    }

    /**
     * An existing entry for the id keeps its object and only takes the new manifest; otherwise the
     * info is added. An info without an id throws.
     */
    private fun storeInfoInCollection(info: LandscapeInfo) {
        val id = info.id ?:  throw IllegalStateException("Required value was null.")
        val collectionInfo =  LandscapeInfoCollection.getOrNull(id)
        if (collectionInfo == null) {
            LandscapeInfoCollection.put(info)
        } else {
            collectionInfo.setManifest(info.manifest)
        }
    }

    /**
     * Pairs a stub item with the local file it was listed from.
     */
    private class Entry(val item: LandscapeViewItem, val file: LocalFile)

    companion object {
        /**
         * Builds a full item straight from an info without reading any file, and stamps it with
         * the current time. After a purchase the title can change: "Lake" becomes "Lake (nosky)"
         * for a landscape that wants no sky, and that replaces "Lake (auto)" when both markers
         * apply, so only one suffix appears.
         */
        private fun createItem(category: String, info: LandscapeInfo): LandscapeViewItem {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val item = LandscapeViewItem(category, id)
            item.landscapeInfo = info
            item.timestamp = Clock.now()
            item.title = info.manifest.name
            if (AdsState.purchased && info.defaultView.manifest.wasSkyAutoMasked) {
                item.title = info.manifest.name + " (auto)"
            }
            if (AdsState.purchased && !info.defaultView.manifest.wantSky) {
                item.title = info.manifest.name + " (nosky)"
            }
            item.showComments = false
            // Titles are shown only after a purchase, and comments are hidden.
            item.showTitle = AdsState.purchased
            return item
        }

        fun createItemForCategory(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val item = createItem(category, landscapeInfo)
            // Adds the local thumbnail path, which createItem leaves unset.
            item.thumbnailUrl = "file://" + getLandscapeDir(landscapeInfo).getAbsolutePath()
            return item
        }

        /**
         * Deletes the entry at the info's local path; a missing info or path throws. A failed
         * delete is logged and returns false, and only a successful one removes the landscape from
         * the model's repository.
         */
        fun deleteLandscape(item: LandscapeViewItem): Boolean {
            val localPath = item.landscapeInfo?.localPath ?: throw IllegalStateException("Required value was null.")
            val documentFile: LocalFile = LocalFile(localPath)
            val yes = documentFile.delete()
            if (!yes) {
                p("landscape deleted yes=${yes}, ${localPath}")
                return false
            }
            YoModel.landscapeManager.repo.removeLandscape(item.landscapeId)
            return true
        }

        fun getLandscapeDir(landscapeInfo: LandscapeInfo): LocalFile {
            // The folder sits under the directory that Disk.getStorageDirPath(3) returns and is
            // named by ThumbnailNames.thumbnailFileName for the info.
            return LocalFile(Disk.getStorageDirPath(3), ThumbnailNames.thumbnailFileName(landscapeInfo))
        }

        /** The landscape's manifest ("landscape.ywlj") in its folder. */
        fun infoFile(info: LandscapeInfo): FileRef = FileRef(checkNotNull(info.localPath), "landscape.ywlj")

        /**
         * Gives FileLoadTask access to the private buildLandscapeItem.
         */
        fun buildItemFor(repository: FileLandscapeRepository, item: LandscapeViewItem): LandscapeViewItem? {
            return repository.buildLandscapeItem(item)
        }
    }
}
