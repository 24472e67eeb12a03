/*
 * Picks a random vista landscape from the server, downloads and loads its manifest, and prepares
 * the list of image files to fetch for it. The work runs as chained subtasks. doInit waits for
 * YoModel.loadTask, and randomizeVistaLandscapeOnServer then asks the server for a random id.
 * onVistaLandscapeIdReady checks that id against the random controller's current id and history
 * and may ask again. The manifest file is then downloaded into the cache folder and loaded from
 * disk, and onManifestLoadDone reports the id to the random controller and fills downloadPairs.
 */
package yo.lib.mp.model.landscape

import i18n.Localizer
import app.location.LocationRepository
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.file.DiskFolder
import rs.core.file.DownloadPair
import rs.core.file.FileDownloadTask
import rs.core.file.FileTaskRunner
import rs.core.file.PathUtils
import util.json.JsonUtils
import rs.core.log
import rs.core.json.JsonDownloadTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeManifestTask : LoadTask() {
    var manifest: LandscapeManifest? = null
    var landscapeShortId: String? = null
    /**
     * Counts server re-requests within one run; doInit resets it.
     */
    private var randomizeVistaLandscapeAttemptCount = 0
    /**
     * Filled by onManifestLoadDone; this task adds no download subtasks for these pairs.
     */
    val downloadPairs = mutableListOf<DownloadPair>()

    init {
        setName("DownloadRandomLandscapeManifestTask")
    }

    private fun afterManifestDownload(json: JsonObject) {
        val shortId = JsonUtils.getString(json, "id")
        // A response without "id" ends the whole task with an error.
        if (shortId == null) {
            errorFinish(RsError("error", "shortId is null"))
            return
        }
        onVistaLandscapeIdReady(shortId)
    }

    @Suppress("LocalVariableName")
    private fun downloadManifest(shortId: String) {
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val task1 = FileDownloadTask(url, DiskFolder(LandscapeServer.resolveCachePath(shortId)))
        task1.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed manifest download ends this chain without further action.
                if (task1.isSuccess()) {
                    onManifestDownloadDone(task1.targetFolder)
                }
            }
        }
        add(task1)
    }

    private fun onLandscapeShortIdKnown(shortId: String) {
        log("onLandscapeShortIdKnown(), shortId=$shortId")
        // Registration happens only once a short id is settled, just before the manifest download
        // is added.
        FileTaskRunner.register(this)
        this.landscapeShortId = shortId
        downloadManifest(shortId)
    }

    private fun onManifestDownloadDone(folder: DiskFolder) {
        val task = LandscapeManifestDiskLoadTask("file://" + PathUtils.normalize(folder.path))
        task.onFinishSignal.add {
            if (!task.isSuccess()) {
                log("onManifestLoadDone(), error=" + task.error + ", isCancelled=" + task.isCancelled)
                return@add
            }
            log("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=$landscapeShortId")
            // The result must be non-null after success, otherwise checkNotNull throws.
            manifest = checkNotNull(task.result)
            onManifestLoadDone()
        }
        add(task)
    }

    private fun onManifestLoadDone() {
        val manifestLoader = YoModel.landscapeManager.randomController
        val manifest = checkNotNull(manifest)
        val shortId = checkNotNull(landscapeShortId)
        // The controller gets the full photo landscape id, not the short id.
        manifestLoader.onNextReady(LandscapeServer.resolvePhotoLandscapeId(shortId))
        // Photo and mask are always listed, while depth and parallax maps are added only when the
        // default view describes them, so the list holds two to four pairs.
        val fileNameList = mutableListOf("photo.jpg", "mask.png")
        val defaultView = manifest.defaultView
        if (defaultView.depthInfo != null) {
            fileNameList.add("depth_map.jpg")
        }
        if (defaultView.parallaxInfo != null) {
            fileNameList.add("parallax_map.jpg")
        }
        val cacheTargetFolder = DiskFolder(LandscapeServer.resolveCachePath(shortId))
        // Cleared first so that a rerun keeps no pairs from an earlier landscape.
        downloadPairs.clear()
        for (fileName in fileNameList) {
            val url = LandscapeServer.resolvePhotoFileUrl(shortId, fileName)
            downloadPairs.add(DownloadPair(url, cacheTargetFolder))
        }
    }

    @Suppress("LocalVariableName")
    private fun onVistaLandscapeIdReady(landscapeId: String) {
        var shortId = landscapeId
        log("onVistaLandscapeIdReady(), shortId=${shortId}")
        val manager = YoModel.landscapeManager
        val random = manager.randomController
        val id = LandscapeServer.resolvePhotoLandscapeId(shortId)
        log("onVistaLandscapeIdReady(), shortId=${shortId}, currentId=${random.currentId}")
        // The short id is resolved to a full photo landscape id before it is compared with
        // currentId and with each history entry.
        var duplicate = id == random.currentId
        if (duplicate) {
            log("current duplicate $id")
        }
        val history = random.historyList
        if (!duplicate) {
            for (index in history.indices) {
                val historyItem = history[index]
                if (id == historyItem) {
                    log("history duplicate $historyItem")
                    duplicate = true
                }
            }
        }
        val someVestas = arrayOf("2532", "2653", "2614", "2645", "108", "1080", "2119", "539", "84")
        val isSomeVista = shortId in someVestas
        val locationInfo = LocationRepository.requireById(YoModel.locationManager.getHomeId())
        val isRuOrUkLocation = locationInfo.isFirstLocation() || Localizer.getLanguage() == "uk"
        // Forces a retry for the listed ids when the home location's isFirstLocation() is true or
        // the language is "uk".
        val forceRetry: Boolean = isSomeVista && isRuOrUkLocation

        // Allows up to three re-requests: with the counter at 0, 1 and 2 a new request is sent and
        // this method returns. On the fourth rejected id the first history entry is used instead,
        // or the rejected id itself when the history is empty.
        if (duplicate || forceRetry) {
            if (randomizeVistaLandscapeAttemptCount < 3) {
                // Passes the rejected full id, which goes into the server URL together with the
                // history.
                randomizeVistaLandscapeOnServer(id)
                randomizeVistaLandscapeAttemptCount++
                return
            }
            if (!history.isEmpty()) {
                shortId = LandscapeServer.getShortId(history[0])
            }
        }

        onLandscapeShortIdKnown(shortId)
    }

    private fun randomizeVistaLandscapeOnServer(landscapeId: String) {
        val random = YoModel.landscapeManager.randomController
        val downloadTask = object : JsonDownloadTask() {
            override fun doInit() {
                url = LandscapeServer.resolveRandomVistaUrl(landscapeId, random.historyList)
            }

            override fun doFinish(e: TaskEvent) {
                // A missing body or a failed download stops here without finishing the task with
                // an error.
                val json = jsonObject ?: return
                if (isSuccess()) {
                    afterManifestDownload(json)
                }
            }
        }
        add(downloadTask)
    }

    override fun doInit() {
        randomizeVistaLandscapeAttemptCount = 0
        // Randomize once the model load task has finished successfully.
        Task2.whenFinished(YoModel.loadTask) { success: Boolean ->
            if (success) {
                val random = YoModel.landscapeManager.randomController
                randomizeVistaLandscapeOnServer(random.currentId)
            }
        }
        addOrNot(YoModel.loadTask)
    }
}
