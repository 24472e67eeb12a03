/*
 * Loads a landscape part's season sprite tree and swaps it into the display tree. The tree comes
 * from local files or from downloaded appdata, depending on fileResidence. A load starts from the
 * renderer-ready signal, from doAttach, or from a season refresh, and goes through createLoadTask,
 * which wires the start listener and the finish callback. The finish callback installs the new
 * tree, and if the part is attached it shows the tree, fading it in over the landscape stub.
 * seasonLoadTask and loadingSeasonId are set together when a load starts and cleared together when
 * it finishes, and every recorded start is matched by one decrement of the landscape view's season
 * load counter.
 */
package seasons

import app.landscape4.LandscapeView2
import app.landscape4.SpriteTreeDownloadTask
import report.ErrorReporter
import rs.core.event.ChangeListener
import rs.core.file.PathUtils
import rs.core.file.StoragePaths
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.Stage
import app.season.SeasonMap
import app.time.Timer
import app.util.AdsState
import app.util.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import rs.core.event.SignalListener

/**
 * Keeps at most one season load task at a time; a new load cancels the previous task before it
 * starts its own.
 */
abstract class SpriteTreeSeasonBook(seasonId: String?) : RadarRequestApi(seasonId) {
    /**
     * Passed to the download task on the appdata route; set only through setNativeLandscape.
     */
    private var sourceIndex = 0
    private var nativeLandscapePath: String? = null

    /**
     * Optional sub-folder between the base dir and the season id
     */
    private var subFolder: String? = null

    /**
     * true while the sprite tree is attached to the parent
     */
    protected var spriteTreeAttached: Boolean = false

    /**
     * local files == 1, appdata == 2
     */
    private var fileResidence = 1

    /**
     * when true a landscape stub is shown until the season is loaded
     */
    protected var createStub: Boolean = true
    /**
     * Non-null from the moment a load is created until its finish handler runs, doStop clears it,
     * or reloadIfSeasonChanged cancels it.
     */
    private var seasonLoadTask: SpriteTreeLoadTask? = null
    private var spriteTree: SpriteTree? = null
    private var landscapeStub: ItemSource? = null

    /**
     * The value of the seasonId when the seasonLoadTask was started.
     * It is used to prevent simultaneous loadings of the same season.
     */
    private var loadingSeasonId: String? = null

    /**
     * Drives the season fade-in
     */
    private var fadeInTimer: Timer? = null

    /**
     * content alpha during the fade-in
     */
    private var alpha = 0f

    /**
     * marker to do loading in doAttach.
     */
    private var needsLoadOnAttach = false

    /**
     * set when the load task start signal arrived
     */
    private var seasonLoaded = false

    /**
     * When true the landscape bounds are updated from the loaded sprite tree
     */
    private var preloaded = false
    /**
     * Runs when the stage renderer becomes ready; if the part is not attached yet, the load is
     * deferred and doAttach starts it.
     */
    private val rendererListener = SignalListener {
        if (isAttached) {
            startSeasonLoad()
        } else {
            needsLoadOnAttach = true
        }
    }

    /**
     * Sets seasonLoaded so the finish callback can check that a start was recorded before it
     * decrements the landscape's season load counter. The increment and the flag are both skipped
     * on a disposed part, so the finish callback does not decrement.
     */
    private val startSignalListener: (TaskResult) -> Unit = {
        if (isDisposed) {
            ErrorReporter.report(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
        } else {
            seasonLoaded = true
            getLandscapeView().incrementSeasonLoadRequests()
        }
    }

    /**
     * Runs handleLoadFinished first and only then releases the counter, so the landscape still
     * counts this load as pending while the new tree is installed.
     */
    private val loadTaskFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            if (!seasonLoaded) {
                severe("Season load start is not recorded, path=${path}")
            }
            val started = seasonLoaded
            seasonLoaded = false

            handleLoadFinished()

            if (started) {
                getLandscapeView().decrementSeasonLoadRequests()
            }
        }

        private fun handleLoadFinished() {
            // The task must be finished at this point; a running or never-started task means the
            // callback fired out of order.
            val task = checkNotNull(seasonLoadTask)
            if (task.isRunning) throw IllegalStateException("seasonLoadTask is running")
            if (!task.isStarted) throw IllegalStateException("seasonLoadTask was not started")

            val loadedSeasonId = loadingSeasonId
                ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=$this")
            // Unhooks this task before any early return, so a later task does not share listeners
            // with it.
            task.onStartSignal.remove(startSignalListener)
            task.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null

            // A failed or cancelled load leaves the current tree and currentSeasonId unchanged.
            if (!task.isSuccess()) {
                return
            }

            val spriteTree = checkNotNull(task.spriteTree)
            // A tree that finishes loading after disposal is freed at once and never attached.
            if (isDisposed) {
                spriteTree.dispose()
                return
            }

            currentSeasonId = loadedSeasonId

            /* on season change keep sprite tree running until new is ready */
            if (isAttached) {
                clearSpriteTree()
            }

            // The old tree is disposed only after its display root has been detached above, so
            // nothing on screen still points into it.
            getSpriteTree()?.dispose()
            setSpriteTree(spriteTree)
            if (isPreloaded()) {
                /* update the landscape bounds from the loaded sprite tree */
                getLandscapeView().getBounds().copyFrom(spriteTree.getInfo().getBounds())
            }

            val landscapeInfo = getLandscapeView().requireInfo()
            if (getSpriteTree() == null) {
                val landscapeId = landscapeInfo.id
                val taskError = task.error
                val taskSuccess = task.isSuccess()
                val taskCancelled = task.isCancelled
                val message =
                    "spriteTree is null, loadedSeasonId=$loadedSeasonId, landscape=$landscapeId, task.error=$taskError, task.isSuccess=$taskSuccess, task.isCancelled=$taskCancelled"
                throw IllegalStateException(message)
            }

            if (isAttached) {
                attachSpriteTree()
            }
        }
    }

    /**
     * Raises alpha by the elapsed time divided by 600, so the fade takes about 600 ms. With 16 ms
     * ticks that is about 0.027 per tick, which clamps to 1 after roughly 38 ticks. At that point
     * the timer stops and the stub is removed.
     */
    private val fadeTimerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            val timer = checkNotNull(fadeInTimer)
            alpha += timer.getDelta() / 600f
            if (alpha > 1) {
                alpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                fadeInTimer = null
                if (landscapeStub != null) {
                    removeLandscapeStub()
                }
            }
            applyAlpha()
        }
    }

    /**
     * Covers the area from just above the horizon down to the bottom of the host view. For
     * example, with a view height of 1000 and a horizon at 400, the stub is 600 high and sits at y
     * = 400 - scale. Calling this while a stub exists throws.
     */
    private fun addLandscapeStub() {
        if (landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        val item = ItemSource(getHostView())
        val landscapeHorizonY = getHostView().getHorizonY()
        val offsetY = landscapeHorizonY - 1 * scale
        (dob as DisplayObjectContainer).addChild(item)
        item.setY(offsetY)
        item.setWidth(getHostView().getWidth())
        item.setHeight(getHostView().getHeight() - landscapeHorizonY)
        landscapeStub = item
    }

    /**
     * The stub is still present when the first tree arrives, so only then does the fade-in run;
     * later trees replace content without a fade.
     */
    private fun attachSpriteTree() {
        spriteTreeAttached = true
        val spriteTree = checkNotNull(spriteTree)
        val stage = checkNotNull(spriteTree.getRoot())

        (dob as DisplayObjectContainer).addChild(stage)
        replaceContentDob(stage)

        if (landscapeStub != null) {
            startFadeIn()
        }

        onSpriteTreeReady()
    }

    /**
     * falls back to the summer textures when the season file is missing
     */
    private fun createAssetLoadTask(stage: Stage, seasonId: String): SpriteTreeLoadTask {
        // If no png named after the season sits next to the season path, the summer path is loaded
        // instead.
        val fillTextures = 4
        val path = buildSeasonPath(seasonId)
        val parentPath = PathUtils.getParentPath(path)
        val resolvedPath = if (!StoragePaths.exists("$parentPath/$seasonId.png")) buildSeasonPath("summer") else path
        return SpriteTreeDiskLoadTask(stage, resolvedPath, fillTextures)
    }

    private fun createAppdataLoadTask(stage: Stage, seasonId: String): SpriteTreeLoadTask {
        val relativeServerDir = nativeLandscapePath
        val serverUrlDir = AppdataServer.getLandscapeRootUrl(null) + "/" + relativeServerDir
        val relativePath =
            AppdataServer.buildRelativePathForLandscapeResource("$relativeServerDir/$seasonId")
        val baseDir = "appdata/landscape/$relativeServerDir"
        val landscapeView = getLandscapeView()
        val task = SpriteTreeDownloadTask(landscapeView, seasonId, sourceIndex, serverUrlDir, baseDir)
        task.setProgress(12)
        // Marks the season file as used when the download task first changes, keeping it from
        // expiring.
        task.changeEvent.addOnce(object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                markSeasonFileUsage(relativePath)
            }
        })
        // Registers the download with the landscape view's content tasks only once the task
        // actually starts.
        task.onStartSignal.addOnce {
            getLandscapeView().addContentTask(task)
        }
        return task
    }


    /**
     * Every task gets the same start listener and finish callback, so the preloaded flag must be
     * set before a task is created.
     */
    private fun createLoadTask(stage: Stage, seasonId: String): SpriteTreeLoadTask {
        val task = when (fileResidence) {
            1 -> {
                createAssetLoadTask(stage, seasonId)
            }

            2 -> {
                createAppdataLoadTask(stage, seasonId)
            }

            else -> throw IllegalStateException("Unexpected fileResidence=$fileResidence")
        }
        task.setPreloaded(preloaded)
        task.onStartSignal.add(startSignalListener)
        task.onFinishCallback = loadTaskFinishCallback
        return task
    }

    private fun removeLandscapeStub() {
        val parent = dob as DisplayObjectContainer
        val item = checkNotNull(landscapeStub)
        parent.removeChild(item)
        item.dispose()
        landscapeStub = null
    }

    /**
     * Detaches the shown content without disposing the sprite tree. It leaves an empty container
     * as content, so contentDob stays non-null and applyAlpha still works.
     */
    private fun clearSpriteTree() {
        spriteTreeAttached = false
        onSpriteTreeCleared()
        val timer = fadeInTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(fadeTimerListener)
        }
        fadeInTimer = null
        val stage = contentDob
        if (stage != null) {
            val parent = dob as DisplayObjectContainer?
            if (!(stage.parent != parent || parent == null)) {
                parent.removeChild(stage)
            }
        }
        replaceContentDob(DisplayObjectContainer())
    }

    private fun applyAlpha() {
        checkNotNull(contentDob).alpha = alpha
    }

    /**
     * Restarts from a blank state. It clears current content, puts up the stub if needed and
     * cancels any running task, so the newest season always wins.
     */
    private fun startSeasonLoad() {
        val stage = getLandscapeStage()

        if (contentDob != null) {
            clearSpriteTree()
        }

        // A stub is added only when createStub is set and none exists yet.
        if (landscapeStub == null && createStub) {
            addLandscapeStub()
        }
        seasonLoadTask?.cancel()
        val seasonId = seasonId
        loadingSeasonId = seasonId
        val task = createLoadTask(stage, seasonId)
        task.start()
        seasonLoadTask = task
    }

    /**
     * subFolder, if set, goes between the base dir and the season id
     */
    private fun buildSeasonPath(seasonId: String): String {
        var dir = getRelativeDir() ?: getLandscapeView().getRootDir()
        val landscapeName = subFolder
        if (landscapeName != null) {
            dir += "/" + landscapeName
        }
        return "${dir}/${seasonId}"
    }

    /**
     * Starts loading the current season unless it is already shown or loading
     */
    private fun reloadIfSeasonChanged() {
        // Three cases apply here. If the same season is already loading, nothing happens. If
        // another season is loading, that task is cancelled. If the wanted season is already
        // shown, no new load starts.
        val seasonId = seasonId
        val loadingSeasonId = this.loadingSeasonId
        if (loadingSeasonId != null) {
            if (loadingSeasonId != seasonId) {
                checkNotNull(seasonLoadTask).cancel()
                this.seasonLoadTask = null
            } else {
                return
            }
        }
        if (currentSeasonId == seasonId) {
            return
        }

        val stage = getLandscapeStage()
        check(seasonLoadTask == null) { "seasonLoadTask is not null, seasonId=$seasonId" }
        this.loadingSeasonId = seasonId
        val task = createLoadTask(stage, seasonId)
        task.start()
        seasonLoadTask = task
    }

    /**
     * Only the text after the first slash is checked as a season id. For example, "x/winter" gives
     * "winter" and passes, while "x/y/winter" gives "y/winter" and throws.
     */
    private fun markSeasonFileUsage(filePath: String) {
        val slashIndex = filePath.indexOf("/")
        if (slashIndex == -1) {
            throw IllegalStateException("slash missing in path")
        }
        val season = filePath.substring(slashIndex + 1)
        if (!SeasonMap.seasonIds.contains(season)) {
            ErrorReporter.put("season", season)
            ErrorReporter.put("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }

        // Usage is kept 12 hours when a banner is shown, otherwise 7 days, in milliseconds.
        val lifeTime = if (AdsState.bannerShown) 12 * 3_600_000L else 7 * 24 * 3_600_000L
        YoModel.appdataRepo.markFileUsage(filePath, lifeTime)
    }

    /**
     * Defers the usage mark to the clock's thread and returns early when no season is shown yet.
     */
    private fun scheduleFileUsageMark() {
        val seasonId = currentSeasonId ?: return
        val relativeServerDir = nativeLandscapePath
        val relativePath =
            AppdataServer.buildRelativePathForLandscapeResource("$relativeServerDir/$seasonId")
        val clock = Clock.threadController()

        /* skipped when the part is disposed by then */
        clock.enqueue {
            if (!isDisposed) {
                markSeasonFileUsage(relativePath)
            }
        }
    }

    /**
     * called after added to displayObject
     */
    protected fun onSpriteTreeReady() {
    }

    /**
     * called before removed from parent
     */
    protected fun onSpriteTreeCleared() {
    }

    protected fun getSpriteTree(): SpriteTree? {
        return spriteTree
    }

    fun isPreloaded(): Boolean {
        return preloaded
    }

    /**
     * When the renderer is paused, no frames would advance a fade, so the content is shown at full
     * alpha and the stub is dropped at once.
     */
    fun startFadeIn() {
        val stage = checkNotNull(getLandscapeView().getStage())
        if (stage.renderer.isPaused()) {
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
            alpha = 1f
            applyAlpha()
            return
        }
        alpha = 0f
        applyAlpha()
        // A timer left over from an earlier fade is reported and unhooked before the new one
        // starts, so two timers never change alpha together.
        val oldTimer = fadeInTimer
        if (oldTimer != null) {
            ErrorReporter.report(IllegalStateException("seasonFadeInTimer != null"))
            oldTimer.stop()
            oldTimer.onTick.remove(fadeTimerListener)
        }
        // The timer ticks every 16 ms and drives fadeTimerListener until alpha reaches 1.
        val timer = Timer(16L)
        timer.onTick.add(fadeTimerListener)
        timer.start()
        fadeInTimer = timer
    }

    fun setSubFolder(subFolder: String?) {
        this.subFolder = subFolder
    }

    protected fun setSpriteTree(spriteTree: SpriteTree?) {
        this.spriteTree = spriteTree
    }

    /**
     * Switches loading to the appdata route; takes effect for tasks created afterwards.
     */
    fun setNativeLandscape(landscape: LandscapeView2, sourceIndex: Int) {
        fileResidence = 2
        nativeLandscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
        this.sourceIndex = sourceIndex
    }

    fun setPreloaded(preloaded: Boolean) {
        this.preloaded = preloaded
    }

    /**
     * The task is created but not started here; the TimeoutTask wrapper runs it with a 2000 ms
     * limit. loadingSeasonId and seasonLoadTask are set now, so the normal finish callback handles
     * the result.
     */
    override fun doCreatePreloadTask(): Task2 {
        val stage = getLandscapeStage()
        val seasonId = seasonId
        check(seasonLoadTask == null) { "seasonLoadTask is not null, seasonId=$seasonId" }

        this.loadingSeasonId = seasonId
        val task = createLoadTask(stage, seasonId)
        seasonLoadTask = task
        val timeout = TimeoutTask(2000L, task)
        timeout.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return timeout
    }

    /**
     * The stub goes first, then the content is detached. The sprite tree itself is disposed in
     * doStop.
     */
    override fun doDispose() {
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        clearSpriteTree()
    }

    /**
     * A running task is cancelled. A finished one only has its listeners removed, so no late
     * callback touches this stopped part.
     */
    override fun doStop() {
        getLandscapeStage().onRendererReady.remove(this.rendererListener)
        val seasonLoadTask = seasonLoadTask
        if (seasonLoadTask != null) {
            p("seasonLoadTask.isRunning()=${seasonLoadTask.isRunning}")
            /* a running task is cancelled, a finished one only loses its listeners */
            if (seasonLoadTask.isRunning) {
                seasonLoadTask.cancel()
            } else {
                seasonLoadTask.onStartSignal.remove(startSignalListener)
                seasonLoadTask.onFinishCallback = null
            }
            this.seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        fadeInTimer?.stop()
        fadeInTimer?.onTick?.remove(fadeTimerListener)
        fadeInTimer = null
        super.doStop()
    }

    override fun doInit() {
        scheduleFileUsageMark()
    }

    override fun doListen() {
        getLandscapeStage().onRendererReady.add(this.rendererListener)
    }

    /**
     * A load deferred by the renderer signal takes priority over showing any tree that is already
     * loaded.
     */
    override fun doAttach() {
        if (needsLoadOnAttach) {
            needsLoadOnAttach = false
            startSeasonLoad()
            return
        }

        val spriteTree = spriteTree
        // With no tree yet, only the stub is shown; the pending load's finish callback attaches
        // the tree later.
        if (spriteTree == null) {
            if (createStub && landscapeStub == null) {
                addLandscapeStub()
            }
            return
        }

        val stage = spriteTree.getRoot()
        if (stage == null) {
            val seasonId = currentSeasonId
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$seasonId, path=$path")
        }
        attachSpriteTree()
        // After showing the loaded tree, a newer season is loaded if the current season changed
        // while the part was detached.
        reloadIfSeasonChanged()
    }

    override fun refreshSeason() {
        reloadIfSeasonChanged()
    }

    override fun hasDisplayObject(): Boolean {
        return contentDob != null
    }

    /**
     * Needs the part to be attached and a loaded tree; otherwise it throws instead of returning
     * null.
     */
    override fun getChildByName(name: String?): DisplayObject? {
        check(isAttached) { "SeasonBook is not attached" }
        if (name == null) return null
        val t = checkNotNull(spriteTree)
        return t.createDisplayObject(name)
    }

    companion object
}
