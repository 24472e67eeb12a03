/*
 * Shows a photo landscape for a URL and loads its data in stages. populatePreload builds a preload
 * task whose FactoryLoadTask calls createMainTask on the main thread; that task deletes a cache
 * pending redownload and loads the manifest. When it succeeds, syncListener builds glInfo and adds
 * its sync task to the preload task, and checkListener then sets the info and adds view preloading
 * to the same task. For remote landscapes, manifestListener extends file expiration, may start a
 * server version check and saves the info. mainTask points at the preload task so that doDispose
 * can cancel it.
 */
package photo

import app.landscape4.LandscapeCacheDeleteTask
import app.landscape4.LandscapeDownloadTask
import app.landscape4.LandscapeView2
import analytics.Analytics
import report.ErrorReporter
import app.util.Clock
import time.TimeUtils
import kotlin.jvm.internal.Ref
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.file.FileHandle
import rs.core.p
import rs.core.task.DelayTask
import rs.core.task.FactoryLoadTask
import rs.core.task.TaskBuilder
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(val url: String) : LandscapeView2() {
    val loader: ViewFadeController = ViewFadeController()
    /**
     * Set in syncListener and read only by checkListener after the sync task succeeds, so it is
     * initialized before use.
     */
    private lateinit var glInfo: LandscapeInfo
    /**
     * Holds the preload task, not the task from createMainTask; later stages add their tasks to
     * it.
     */
    private var mainTask: LoadTask? = null
    var isLoaded: Boolean = false
        private set

    init {
        rootPart.addChild(loader)
    }

    private val manifestListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val t = event.task as LandscapeManifestLoadTask
            // Failed manifest loads, and loads that finish after dispose, are ignored.
            if (!t.isSuccess() || isDisposed) return
            val info = LandscapeInfoCollection.getOrNull(t.getLandscapeId())
            if (info == null) {
                val error = IllegalStateException("info is null")
                val reporter = ErrorReporter
                reporter.put("url", url)
                reporter.put("loadTask.getLandscapeId()", t.getLandscapeId())
                reporter.report(error)
                return
            }
            val infoCompanion = LandscapeInfo
            val landscapeId = checkNotNull(info.id)
            // Only remote landscapes get expiration and version updates; these change before
            // apply, so the new values are saved together.
            if (infoCompanion.isRemote(landscapeId)) {
                extendFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                val collection = LandscapeInfoCollection
                collection.apply()
            }

        }
    }

    private val syncListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess()) return
            // isLoaded becomes true once the main task succeeds, before the info sync has run.
            isLoaded = true
            glInfo = LandscapeInfo(url)

            val syncTask = glInfo.syncToMainInfo()
            syncTask.onFinishCallback = checkListener
            val mainTask = checkNotNull(mainTask)
            mainTask.add(syncTask)
        }
    }

    private val checkListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess()) return
            // Both the landscape and its default view must have manifests before the info is set;
            // if either is missing, this throws.
            check(glInfo.hasManifest)
            check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }

            setInfo(glInfo)
            val mainTask = checkNotNull(mainTask)
            // View preloading is added to the same preload task.
            loader.preloadViews(mainTask)
        }
    }

    override fun doInit() {
        loader.init()
    }

    override fun doDispose() {
        // Only an unfinished preload is cancelled; the reference is cleared either way.
        mainTask?.let {
            if (!it.isFinished) {
                it.cancel()
            }
        }
        mainTask = null
        super.doDispose()
    }

    override fun populatePreload(parent: LoadTask) {
        val preload = LoadTask()
        val mainTaskFactory = object : TaskBuilder {
            override fun build() = createMainTask()
        }
        val mainTaskRunner = FactoryLoadTask(Clock.mainThread(), mainTaskFactory)
        mainTaskRunner.onFinishCallback = syncListener
        preload.add(mainTaskRunner)
        preload.setName("PhotoLandscape.myLoadTask, uri=$url")
        // When the preload starts, it is passed to addContentTask.
        preload.onStartSignal.add {
            addContentTask(preload)
        }

        // Remote landscapes start the preload 2000 ms later inside a DelayTask; local ones add it
        // directly.
        val variableTask = if (LandscapeInfo.isRemote(url)) {
            DelayTask(2000L, preload)
        } else preload

        parent.add(variableTask, false, "successive")
        preload.setName("PhotoLandscape.myPreloadTask, uri=$url")
        mainTask = preload

    }

    /**
     * Clears the redownload flag after a successful cache delete; infoRef shares the info object
     * with the createMainTask call that built the listener.
     */
    class RedownloadListener(
            private val deleteTask: LandscapeCacheDeleteTask,
            private val infoRef: Ref.ObjectRef<LandscapeInfo?>
    ) : ChangeListener<Any?> {
        fun applyRedownloadResult(e: TaskEvent) {
            // On a failed delete the flag stays set, so the next createMainTask tries the delete
            // again.
            if (deleteTask.isSuccess()) {
                infoRef.element!!.isRedownloadPending = false
                infoRef.element!!.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(e: Any?) {
            applyRedownloadResult(e as TaskEvent)
        }
    }

    private fun createMainTask(): LoadTask {
        // The info collection is read and changed here, so this must run on the main thread.
        Clock.mainThread().assertThread()
        val result = LoadTask()
        result.setName("PhotoLandscape.mainTask()")
        val landscapeId = url.toString()

        val infoRef = Ref.ObjectRef<LandscapeInfo?>()
        infoRef.element = LandscapeInfoCollection.getOrNull(landscapeId)
        // An unknown id gets a new info object stored in the collection, so later lookups find it.
        if (infoRef.element == null) {
            infoRef.element = LandscapeInfo(landscapeId).apply {
                LandscapeInfoCollection.put(this)
            }
        }

        if (infoRef.element!!.isRedownloadPending) {
            val shortId = LandscapeServer.parseShortId(landscapeId)
            val dirPath = LandscapeServer.resolveCachePath(shortId)
            val dirFile = FileHandle(dirPath)
            // With no cache directory there is nothing to delete, so the flag is cleared and saved
            // at once.
            if (dirFile.exists()) {
                val deleteTask = LandscapeCacheDeleteTask(landscapeId)

                // The delete is added before the manifest load, both in successive mode.
                result.add(deleteTask, false, "successive")
                deleteTask.onFinishSignal.addListener(RedownloadListener(deleteTask, infoRef))
            } else {
                infoRef.element!!.isRedownloadPending = false
                infoRef.element!!.apply()
                LandscapeInfoCollection.apply()
            }
        }

        val loadManifestTask = LandscapeManifestLoadTask(url)

        loadManifestTask.onFinishCallback = manifestListener
        result.add(loadManifestTask, false, "successive")
        return result
    }

    private fun checkServerVersion(info: LandscapeInfo) {
        val landscapeId = info.id

        val now = TimeUtils.now()
        val checkTimestamp = info.serverVersionCheckTimestamp
        val isRemote = LandscapeInfo.isRemote(landscapeId)
        // The interval is 60,000 ms in rd mode and 86,400,000 ms (one day) otherwise.
        val checkInterval = if (MpLogger.rd) 60 * 1000L /* every minute */ else 24 * 3600 * 1000L /* daily check */
        // Example: a check stamped at time T with the daily interval is skipped at T plus one hour
        // and runs again after T plus 86,400,000 ms; an unset stamp always runs it.
        if (isRemote && (TimeUtils.isUnset(checkTimestamp) || now > checkTimestamp + checkInterval)) {
            p("CheckLandscapeServerVersion for $landscapeId")
            Analytics.logEvent("check_photo_server_version", null)
            // The stamp is set before the download starts, so a second call within the interval
            // does nothing.
            info.serverVersionCheckTimestamp = now
            val loadTask = LandscapeDownloadTask(landscapeId)
            loadTask.start()
        }
    }

    override fun toString(): String {
        val info = getInfo()
        // Prefers the manifest name, then the URL.
        if (info != null && info.manifest.name != null) return info.manifest.name!!
        if (url != null) return url.toString()
        return super.toString()
    }

    private fun extendFilesExpiration(info: LandscapeInfo) {
        val landscapeId = info.id
        val filesExpiration = info.filesExpirationGmt
        // The expiration always becomes now plus 604,800,000 ms (seven days), whatever it was
        // before.
        info.filesExpirationGmt = TimeUtils.now() + 604800000L // one week
    }

    companion object
}
