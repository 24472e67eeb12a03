/*
 * Lists the landscape documents in one category's storage folder and turns each one into a full
 * view item when asked. getItems lists the folder's children as stub items, sorted newest first,
 * and keeps each stub with its DocumentFile in loadedItems. loadItem then starts one
 * DocumentsLoadTask per landscape id, and that task reaches buildLandscapeItem through
 * buildItemFor. That method reads the manifest, either from a folder child or through
 * AuthorItemSource for a single file, posts the info into LandscapeInfoCollection on the thread
 * controller, and passes the finished item to the callback. getItems has to run before loadItem,
 * because an id missing from loadedItems gives no result.
 */
package app.source

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.author.AuthorItemSource
import app.init.AppInitializer
import documents.DocumentTreeHelper as ItemSource
import runtime.AppRuntime
import app.settings.LandscapeViewItem
import app.util.AdsState
import app.util.AppContextHolder
import app.util.Clock
import graphics.mask.DocumentLoader
import rs.core.p
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.saf.LandscapeStorage

/**
 * Construction throws an Error for any category other than "author" or "recent", because init
 * resolves the storage folder type right away.
 */
internal class DocumentsLandscapeRepository(private val category: String): LandscapeSource() {

    private var active = false
    private var showAsNew = false
    /**
     * Holds the storage folder type's value, taken from storageDirType in init; getItems turns it
     * back into the type with LandscapeStorage.fromString.
     */
    private lateinit var categoryDir: String
    private val logTag = "DocumentsLandscapeRepository::$category"
    /**
     * Holds the entries from the latest getItems call and is replaced whole on each call;
     * buildLandscapeItem finds the DocumentFile here by landscape id.
     */
    private var loadedItems: List<Entry> = ArrayList()
    /**
     * Holds running tasks keyed by landscape id, so a second loadItem for the same id is ignored
     * until the first task finishes and removes its key.
     */
    private val pendingTasks = LinkedHashMap<String, DocumentsLoadTask>()

    init {
        p(logTag, "INIT")
        resolveCategoryDir()
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setShowAsNew(value: Boolean) {
        showAsNew = value
    }

    private fun storageDirType(): LandscapeStorage.StorageDirType {
        // "author" maps to the MY folder type and "recent" to IMPORTED.
        return when (category) {
            "author" -> LandscapeStorage.StorageDirType.MY
            "recent" -> LandscapeStorage.StorageDirType.IMPORTED
            else -> throw Error("NOT supported ${category}")
        }
    }

    private fun resolveCategoryDir() {
        categoryDir = storageDirType().value
    }

    override fun isNameAllowed(landscapeId: String): Boolean {
        val landscapeStorage = YoStorage.landscapeStorage
        // No id is accepted while landscape storage is not initialized.
        if (!landscapeStorage.isInitialized()) return false
        return landscapeStorage.checkDirType(landscapeId, storageDirType())
    }

    override fun canEdit(landscapeItem: LandscapeViewItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    override fun isReady(): Boolean {
        return YoStorage.landscapeStorage.isInitialized()
    }

    override fun getItems(): List<LandscapeViewItem> {
        AppInitializer.ensureInitialized()
        val t = Clock.now()
        val landscapeStorage = YoStorage.landscapeStorage
        if (!landscapeStorage.isInitialized()) return emptyList()
        // Storage that is not initialized, or a folder that cannot be found or created, gives an
        // empty list and leaves loadedItems as it was.
        val dirFile = landscapeStorage.findOrCreateDir(LandscapeStorage.fromString(categoryDir)) ?: return emptyList()
        p(logTag, "searching for landscape files in ${dirFile.uri}")
        val files = dirFile.listFiles()
        p(logTag, "loadInfoAndViewItems: getting files finished in ${Clock.now() - t} ms")
        val rawItems = ArrayList<Entry>()
        for (file in files) {
            // The document URI string becomes the landscape id, and buildLandscapeItem later
            // matches on it.
            val id = file.uri.toString()
            val item = LandscapeViewItem(category, id)
            item.timestamp = file.lastModified()
            // A stub carries only its id and timestamp; needsLoading marks it for a later loadItem
            // call.
            item.isStub = true
            item.needsLoading = true
            rawItems.add(Entry(item, file))
        }
        p(logTag, "loadInfoAndViewItems: created items in ${Clock.now() - t} ms")
        rawItems.sortWith(dateComparator)

        val items = rawItems.map { it.item }
        loadedItems = rawItems

        p(logTag, "loadInfoAndViewItems: finished in ${Clock.now() - t} ms")
        return items
    }

    override fun loadItem(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        p(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")
        if (pendingTasks.containsKey(item.landscapeId)) return
        val task = DocumentsLoadTask(this, item)
        pendingTasks[item.landscapeId] = task
        // The key is dropped on finish whatever the outcome, so a later call can retry; a null
        // result means the callback is not called.
        task.onFinishSignal.add {
            pendingTasks.remove(item.landscapeId)
            task.getResult()?.let { result -> callback.invoke(result) }
        }
        task.start()
    }

    private fun buildLandscapeItem(item: LandscapeViewItem): LandscapeViewItem? {
        AppInitializer.ensureInitialized()
        // The lookup uses the last getItems snapshot, so the item passed in may be a stub.
        val entry = loadedItems.firstOrNull { it.item.landscapeId == item.landscapeId } ?: return null
        val file = entry.file
        val info: LandscapeInfo?
        val activity = AppContextHolder.getContext()
        val documentLoader = DocumentLoader(activity)
        // A folder must hold a landscape.ywlj manifest child; a missing child or a stream that
        // cannot be opened gives null.
        if (file.isDirectory) {
            val manifestFile = ItemSource.findChild(file, "landscape.ywlj") ?: return null
            val manifest = LandscapeManifestIo.loadJson(documentLoader.openStream(manifestFile.uri) ?: return null)
            val id = file.uri.toString()
            info = LandscapeInfo(id)
            info.setManifest(manifest)
            registerInfo(info)
        } else {
            // A single file is read by AuthorItemSource, and a null info gives null.
            val source = AuthorItemSource()
            info = source.loadInfo(documentLoader, file.uri)
            info ?: return null
        }
        registerInfo(info)
        val id = file.uri.toString()
        val result = LandscapeViewItem(category, id)
        result.landscapeInfo = info
        result.timestamp = file.lastModified()
        // The thumbnail points at the local folder that FileLandscapeRepository.getLandscapeDir
        // names for this info.
        result.thumbnailUrl = "file://${FileLandscapeRepository.getLandscapeDir(info).getAbsolutePath()}"
        val name = file.name
        // Example: "Lake.yla" becomes "Lake"; any other name, or a null name, is used as it is.
        if (name != null && name.endsWith(".yla")) {
            result.title = name.substring(0, name.length - 4)
        } else {
            result.title = name
        }
        // Both markers can apply: after a purchase, an auto-masked landscape that wants no sky
        // ends up titled "Lake (auto) (nosky)".
        if (AdsState.purchased && info.defaultView.manifest.wasSkyAutoMasked) {
            result.title += " (auto)"
        }
        if (AdsState.purchased && !info.defaultView.manifest.wantSky) {
            result.title += " (nosky)"
        }
        result.supportsActionMode = true
        return result
    }

    /**
     * Caches the landscape info in the landscape collection
     */
    private fun registerInfo(info: LandscapeInfo) {
        // The collection is updated through the thread controller's post, so the entry may appear
        // only after this method returns.
        Clock.threadController().post {
            storeInfoInCollection(info)
        }
    }

    /**
     * An existing entry for the id keeps its object and only takes the new manifest, so holders of
     * that object see the update; otherwise the info is added. An info without an id throws.
     */
    private fun storeInfoInCollection(info: LandscapeInfo) {
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        val collectionInfo =  LandscapeInfoCollection.getOrNull(id)
        if (collectionInfo == null) {
            LandscapeInfoCollection.put(info)
        } else {
            collectionInfo.setManifest(info.manifest)
        }
    }

    /**
     * Sorts newest first: for timestamps 100 and 200 it returns 1, which places the 200 entry
     * before the 100 entry.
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

    private val dateComparator = Comparator<Entry> { a, b -> compareByDate(a, b) }

    /**
     * Pairs a stub item with the document it was listed from.
     */
    private class Entry(
        val item: LandscapeViewItem,
        val file: DocumentFile,
    )

    companion object {
        /**
         * Deletes the document named by the info id parsed as a URI; landscapeInfo must be set, or
         * this throws. It returns false when no document is obtained or the delete fails. Only
         * after a successful delete does it remove the landscape from the model's repository.
         */
        fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
            val info = landscapeItem.landscapeInfo ?:  throw IllegalStateException("Required value was null.")
            val uri: Uri = Uri.parse(info.id)
            val documentFile = DocumentFile.fromSingleUri(AppContextHolder.getContext(), uri) ?: return false
            val yes = documentFile.delete()
            if (!yes) {
                p("landscape deleted yes=$yes, $uri")
                return false
            }
            YoModel.landscapeManager.repo.removeLandscape(landscapeItem.landscapeId)
            return true
        }

        /**
         * Gives DocumentsLoadTask access to the private buildLandscapeItem.
         */
        fun buildItemFor(repository: DocumentsLandscapeRepository, item: LandscapeViewItem): LandscapeViewItem? {
            return repository.buildLandscapeItem(item)
        }
    }
}
