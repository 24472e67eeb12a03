/*
 * Loads Picasso thumbnails for landscape items, taking each one from a landscape file, from its
 * url, or by generating it from the landscape archive when the local file fails. load records the
 * item's path in readyPaths and then hands a configured request to the ThumbnailRequestCallback. A
 * finished url download queues a refresh key, and the first key posts flushRunnable, which
 * dispatches tasks on the main handler. A finished archive task dispatches ThumbReadyEvent on
 * eventSignal. dispose cancels tagged requests and drops listeners, while the shared companion
 * disposeTimer later invalidates Picasso's cache for the recorded paths.
 */
package thumbnail

import android.content.Context
import android.net.Uri
import android.os.Handler
import collections.ListUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import app.thumbnail.DrawableResources
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import app.http.transfer.TransferManager as NetworkState
import runtime.AppRuntime
import logging.Logger
import app.thumbnail.DimenResources
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.event.ListenerFactory
import rs.core.log
import rs.core.task.TaskResult
import rs.lib.mp.pixi.Size
import app.settings.LandscapeViewItem
import app.init.AppInitializer
import app.time.Timer
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation as FrameTransformation
import app.util.AdsState
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads thumbnail bitmaps for landscape items.
 */
abstract class ThumbnailLoader(context: Context) {

    var eventSignal = EventDispatcher<ThumbReadyEvent>()
    var placeholderRes = DrawableResources.thumbnailPlaceholder
    /**
     * Holds each thumbnail path that load has seen plus each archive result path; cancelPending
     * and clearCache work from this list.
     */
    private val readyPaths= ArrayList<String>()
    /**
     * Keyed by thumbnailUrl so that only one archive task runs per item; the task's finish
     * listener removes its entry.
     */
    private val pendingRequests = ConcurrentHashMap<String, ThumbnailTask>()

    var tasks = EventDispatcher2()
    /**
     * Deduplicates refresh keys; flushRunnable is posted only when this set grows from empty to
     * one key.
     */
    private val requestedKeys = HashSet<String>()
    /**
     * Keeps one DownloadCallback per url; a later load of the same url replaces the earlier entry.
     */
    private val targets = HashMap<String, DownloadCallback>()
    private val handler: Handler = AppRuntime.instance.mainHandler
    /**
     * Must be set before any load; both dimensions are rounded for resize, e.g. 120.6 becomes 121.
     */
    lateinit var thumbnailSize: Size // in pixels
    var transformEnabled = true
    /** Off: Picasso shows the image at once, without fading it in (noFade). */
    var fadeEnabled = true

    /**
     * Rounded-corner frame whose radius is the thumbnailFrameSize dimension in pixels, with margin
     * 0 on all corners; it is used whenever transformation is null.
     */
    private val defaultTransform: FrameTransformation
    private var disposed = false
    var transformation: Transformation? = null
        set(value) {
            field = value
        }

    val picasso: Picasso
        get() = Picasso.get()

    init {
        // A previous loader may have left a dispose timer running; drop it
        val timer = disposeTimer
        if (timer != null) {
            log("LandscapeThumbnailLoader", "init: removing dispose timer")
            timer.stop()
            timer.onTick.removeAll()
            disposeTimer = null
        }
        val size = context.resources.getDimensionPixelSize(DimenResources.thumbnailFrameSize)
        defaultTransform = FrameTransformation(size, 0, FrameTransformation.CornerType.ALL)
    }

    private fun cancelPending() {
        // Only requests from loadUrl carry a tag, so local-file and archive loads are not
        // cancelled here.
        for (i in readyPaths.indices) {
            val path = readyPaths[i]
            picasso.cancelTag(path)
        }
    }

    private fun queueRefresh(path: String) {
        // After dispose, and for keys already queued, nothing is added.
        if (disposed || requestedKeys.contains(path)) return
        requestedKeys.add(path)
        if (1 == requestedKeys.size) {
            handler.post(flushRunnable)
        }
    }

    private fun loadUrl(url: String, listener: ThumbnailRequestCallback) {
        val target = DownloadCallback(url)
        targets[url] = target
        val loader = picasso
        // Cancels whatever request the listener had before starting the new one.
        listener.cancel()
        // Rewrites asset urls into Picasso's android_asset file form, while the tag keeps the
        // original url so that it matches the entries in readyPaths.
        val s: String = url.replace("assets://", "file:///android_asset/")
        // Picasso's centerCrop needs the resize that follows it.
        val out = loader.load(s).tag(url).centerCrop()
        val out2 = out.resize(thumbnailSize.width.roundToInt(), thumbnailSize.height.roundToInt())
        var out3 = out2
        if (transformEnabled) {
            out3 = out2.transform(transformation ?: defaultTransform)
        }
        val out4 = out3.placeholder(placeholderRes).apply { if (!fadeEnabled) noFade() }
        listener.startRequest(out4, target)
    }

    private fun loadLocalFile(
        itemIndex: Int,
        viewItem: LandscapeViewItem,
        listener: ThumbnailRequestCallback
    ) {
        // Shows the placeholder before the request starts.
        listener.showResource(placeholderRes)
        val url: String? = viewItem.thumbnailUrl
        val callback = object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                // A failed local load falls back to building the thumbnail from the archive.
                createThumbnailFromArchive(itemIndex, viewItem)
            }
        }
        val out: RequestCreator = picasso.load(url).centerCrop()
        val out2 = out.resize(thumbnailSize.width.roundToInt(), thumbnailSize.height.roundToInt())
        var out3 = out2
        if (transformEnabled) {
            out3 = out2.transform(transformation ?: defaultTransform)
        }
        val out4 = out3.placeholder(placeholderRes).apply { if (!fadeEnabled) noFade() }
        listener.startRequest(out4, callback)
    }

    fun dispose(purgeCache: Boolean) {
        AppInitializer.ensureInitialized()
        // Set first so that queueRefresh and any archive task that finishes later skip their work.
        disposed = true
        eventSignal.removeAll()
        tasks.removeAll()
        cancelPending()
        if (purgeCache) {
            // clearCache does nothing unless a dispose timer is still set.
            clearCache(picasso, readyPaths)
        }
    }

    /**
     * Creates thumbnail from archived landscape.
     */
    protected fun createThumbnailFromArchive(itemIndex: Int, viewItem: LandscapeViewItem) {
        log("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId)
        AppInitializer.ensureInitialized()
        // Items without landscape info get no archive thumbnail.
        val info = viewItem.landscapeInfo ?: return
        val key = viewItem.thumbnailUrl
        if (key == null || pendingRequests.containsKey(key)) return
        val thumbnailUrl = viewItem.thumbnailUrl ?: return

        // The source is the landscape's local file when it has one; otherwise its id is parsed as
        // a uri.
        val imageUri = if (info.localPath != null) Uri.parse("file://" + info.localPath) else Uri.parse(info.id)
        val width = thumbnailSize.width.roundToInt()
        val height = thumbnailSize.height.roundToInt()
        // The output location is the thumbnail url without its file scheme.
        val resultUrl = thumbnailUrl.replace("file://", "")
        val task = ThumbnailTask(imageUri, width, height, info, resultUrl)
        task.onFinishSignal.addOnce(ListenerFactory.create { _: TaskResult ->
            pendingRequests.remove(key)
            val filePath = task.resultUri
            if (filePath != null) {
                log("LandscapeThumbnailLoader", "onThumbFileReady: $filePath")
                if (!disposed) {
                    // The result path is recorded so that the cache can be invalidated later, and
                    // the event lets listeners reload the item at itemIndex.
                    readyPaths.add(filePath)
                    eventSignal.dispatch(ThumbReadyEvent(itemIndex, viewItem))
                }
            }
        })
        // Registered before start so that the finish listener's remove always comes after this
        // put.
        pendingRequests[key] = task
        task.start()
    }


    /**
     * Loads the thumbnail of the item through the listener, from the local landscape file or from its url.
     *
     * @param itemIndex
     * @param item
     * @param listener
     */
    protected fun load(itemIndex: Int, item: LandscapeViewItem, listener: ThumbnailRequestCallback) {
        AppInitializer.ensureInitialized()
        // Items without a thumbnail url load nothing.
        val path: String = item.thumbnailUrl ?: return
        if (!readyPaths.contains(path)) {
            readyPaths.add(path)
        }
        val info = item.landscapeInfo
        // Local landscapes with info load from their file; the rest load from the url, except when
        // the landscape is remote and the network is down, where no load starts here.
        if (info == null || !LandscapeInfo.isLocal(item.landscapeId)) {
            val hasNetwork = NetworkState.isConnected()
            val isRemote = LandscapeInfo.isRemote(item.landscapeId)
            if (hasNetwork || !isRemote) {
                loadUrl(path, listener)
                return
            }
        } else {
            loadLocalFile(itemIndex, item, listener)
        }
    }

    /**
     * Receives readyPaths itself rather than a copy of it, so paths added after the timer starts
     * are invalidated too.
     */
    protected class DisposeListener(private val picasso: Picasso, private val items: List<String>): ChangeListener<Any> {
        fun onDisposeTimer(value: Timer) {
            clearCache(picasso, items)
        }

        override fun onEvent(value: Any) {
            onDisposeTimer(value as Timer)
        }
    }

    /**
     * Success and failure both queue a refresh for the url, so the view updates either way.
     */
    private inner class DownloadCallback(private val url: String): Callback {

        override fun onSuccess() {
            queueRefresh(url)
        }

        override fun onError(e: Exception) {
            Logger.error("LandscapeThumbnailLoader", "download: onError $url")
            queueRefresh(url)
        }

    }

    /**
     * Carries the index and item for listeners to rebind once an archive thumbnail is ready.
     */
    class ThumbReadyEvent(
        var itemIndex: Int,
        var viewItem: LandscapeViewItem
    ): Event(Event.defaultType())

    companion object {
        /**
         * Shared by all loader instances, so it outlives the loader that started it.
         */
        private var disposeTimer: Timer? = null

        private fun clearCache(picasso: Picasso, items: List<String>) {
            log("LandscapeThumbnailLoader", "clearCache: items " + items.size)
            // Returns without invalidating when no timer is set, so the cache is cleared at most
            // once per timer.
            if (disposeTimer == null) return
            disposeTimer!!.stop()
            disposeTimer = null
            if (!items.isEmpty()) {
                // Runs InvalidateUriTask through ListUtils.runForEach, and the task invalidates
                // Picasso's cached entry for the path it is given.
                ListUtils.runForEach(items, InvalidateUriTask(picasso))
            }
            log("LandscapeThumbnailLoader", "clearCache: finished")
        }

        private class InvalidateUriTask(private val picasso: Picasso) : ListUtils.ItemRunnable() {
            override fun run() {
                picasso.invalidate(Uri.parse(item() as String))
            }
        }
    }

    fun startDisposeTimer() {
        log("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        AppInitializer.ensureInitialized()
        val disposeDelay = TimeUnit.MINUTES.toMillis(10)
        // The delay is 10 minutes, or 10 seconds when AdsState.debugEnabled is set.
        val period = if (AdsState.debugEnabled) TimeUnit.SECONDS.toMillis(10) else disposeDelay
        val timer = Timer(period, 1)
        val disposeListener = DisposeListener(picasso, readyPaths)
        // When the timer ticks, the listener clears the cache for this loader's readyPaths.
        timer.onTick.add(disposeListener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * Runs on the main handler and dispatches tasks once for the whole batch of queued refresh
     * keys.
     */
    private val flushRunnable = Runnable { tasks.dispatch() }

}
