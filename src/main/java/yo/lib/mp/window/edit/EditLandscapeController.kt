package yo.lib.mp.window.edit

import app.landscape4.OpenLandscapeTask
import app.task2.AppWindow
import app.task2.HostWindowBase
import app.util.Clock
import image.bitmap2.EncodedImage
import rs.core.RsError
import rs.core.event.Signal
import app.ui.control.RsButton
import rs.core.log
import rs.core.task.WaitScreenTask
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The landscape editor of a window: it runs its pages (horizon, pan, sky edge, and the photo
 * wizard's photo pick and sky cutout) one at a time. A page pushed over another returns to it when
 * it ends; the wizard's pages follow each other as each is done. While a page is open the window is
 * in its editing mode and holds the edited landscape.
 */
class EditLandscapeController(val window: AppWindow) {
    val horizonPage = HorizonPage()
    val panPage = PanPage()
    val skyEdgePage = SkyEdgePage()
    val onTitleChange = Signal()
    var openedLandscapeId: String? = null
        private set
    var glTitle: String? = null
        private set
    var showTitle = false
        private set
    var showUpButton = false
        private set

    /** The open pages, the running one last; a pushed page sits over the one it came from. */
    private val stack = ArrayList<Page>()
    /** The wizard's pages still to come. */
    private val nextPages = ArrayList<Page>()
    private var isWizard = false
    private var leavingPage: Page? = null
    private var isBack = false
    private var callback: ((Boolean, String?) -> Unit)? = null

    /** The wizard's landscape: a new id gets a photo landscape's info. */
    var landscapeId: String? = null
        set(value) {
            field = value
            if (value != null && LandscapeInfoCollection.getOrNull(value) == null) {
                val info = LandscapeInfo(value)
                val manifest = LandscapeManifest()
                manifest.type = LandscapeInfo.TYPE_PICTURE
                manifest.defaultView.isOutlineBlurRequired = true
                info.setManifest(manifest)
                LandscapeInfoCollection.put(info)
            }
        }
    var photoJpg: EncodedImage? = null
    @set:JvmName("assignMaskPng")
    var maskPng: EncodedImage? = null
    private var manualTask: WaitScreenTask? = null
    val waitScreenManualTask: WaitScreenTask?
        get() = manualTask

    private var pendingSave: LandscapeSaveTask? = null
    private var runningSave: LandscapeSaveTask? = null

    /** The window as the pages reach it: its GL view (stage, wait screen) and its native UI. */
    inner class Win {
        val stage get() = window.glView
        val renderer get() = window.glView.stageRoot
        val nativeUi: HostWindowBase get() = window.nativeUi
        val dialogs: HostWindowBase get() = window.nativeUi
    }

    val win = Win()

    /** The screen's bottom row, where a page puts its buttons. */
    val hContainer: DisplayObjectContainer
        get() = window.glView.screen.bottomContainer

    fun isOpen(): Boolean = stack.isNotEmpty()

    /** [callback] gets whether the landscape was changed and the landscape id. */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, String?) -> Unit) {
        open(false, landscapeId ?: YoModel.landscapeManager.getSelectedLandscapeId(), callback)
        startPage(page)
    }

    /** The photo wizard: a photo from [source] becomes a new landscape, then its sky is cut out and its edge set. */
    fun startWizard(source: HostWindowBase.ExportSource, callback: (Boolean, String?) -> Unit = { _, _ -> }) {
        open(true, null, callback)
        landscapeId = null
        photoJpg = null
        maskPng = null
        nextPages.add(NativeCalveDorPage())
        nextPages.add(skyEdgePage)
        startPage(NativePickPhotoPage(source))
    }

    /** The page [page] opens over the running one, which starts again once [page] ends. */
    fun pushPage(page: Page) {
        val current = stack.lastOrNull() ?: return
        leavingPage = current
        current.finish(null)
        leavingPage = null
        startPage(page)
    }

    private fun open(wizard: Boolean, landscapeId: String?, callback: (Boolean, String?) -> Unit) {
        check(!isOpen()) { "editor already open" }
        isWizard = wizard
        this.callback = callback
        openedLandscapeId = landscapeId
        this.landscapeId = null
        nextPages.clear()
        setWindowMode(AppWindow.Mode.EDIT_LANDSCAPE)
    }

    private fun setWindowMode(mode: AppWindow.Mode) {
        window.glThreadController.post { window.mode = mode }
    }

    /** The title reaches the header (on the main thread) after the GL thread has put the window in the mode posted before it. */
    private fun dispatchTitle() {
        window.glThreadController.post { Clock.mainThread().post { onTitleChange.dispatch(null) } }
    }

    private fun startPage(page: Page) {
        log("EditLandscapeController", "startPage: ${page.javaClass.simpleName}")
        page.host = this
        page.onFinished = ::onPageFinished
        stack.add(page)
        glTitle = (page as? GlPage)?.title
        showTitle = glTitle != null
        showUpButton = showTitle
        dispatchTitle()
        page.start()
    }

    private fun onPageFinished(page: Page) {
        if (page === leavingPage || stack.lastOrNull() !== page) return
        stack.removeAt(stack.size - 1)
        val back = isBack
        isBack = false
        val under = stack.lastOrNull()
        when {
            under != null -> {
                stack.removeAt(stack.size - 1)
                startPage(under)
            }
            page.error == null && !back && nextPages.isNotEmpty() -> startPage(nextPages.removeAt(0))
            else -> close(page.error == null && (!isWizard || nextPages.isEmpty()))
        }
    }

    private fun close(ok: Boolean) {
        val id = if (isWizard) landscapeId else openedLandscapeId
        log("EditLandscapeController", "close: ok=$ok, landscapeId=$id")
        // the wait screen takes the manual task on the GL thread: it is let go after that
        manualTask?.let { task -> window.glThreadController.async { task.threadController.post { if (task.isRunning) task.done() } } }
        manualTask = null
        nextPages.clear()
        openedLandscapeId = null
        showTitle = false
        showUpButton = false
        glTitle = null
        setWindowMode(AppWindow.Mode.REGULAR)
        dispatchTitle()
        // A finished wizard's landscape becomes the location's landscape.
        if (ok && isWizard && id != null) window.selectLandscape(id, false)
        val callback = this.callback
        this.callback = null
        callback?.invoke(ok, id)
    }

    /** Whether back was taken by an open page: a pushed page returns, a first page closes the editor. */
    fun onBackAction(): Boolean {
        val page = stack.lastOrNull() ?: return false
        isBack = true
        if (page.isRunning()) page.finish(null) else onPageFinished(page)
        return true
    }

    fun requireLandscapeId(): String = checkNotNull(landscapeId ?: openedLandscapeId) { "no landscape" }

    fun setMaskPng(value: EncodedImage?) {
        maskPng = value
    }

    fun setWaitScreenManualTask(task: WaitScreenTask?) {
        manualTask = task
    }

    /** The save not started yet, which collects what the pages ask to write. */
    fun requestPendingSaveTask(): LandscapeSaveTask =
        pendingSave ?: LandscapeSaveTask(requireLandscapeId()).also { pendingSave = it }

    /** Starts the pending save once the one before it is written. */
    fun checkNextDiskOperation() {
        if (runningSave != null) return
        val task = pendingSave ?: return
        pendingSave = null
        runningSave = task
        task.onFinishSignal.once {
            runningSave = null
            checkNextDiskOperation()
        }
        task.start()
    }

    /** Opens the edited landscape in the window; [callback] gets the load's error. */
    fun openLandscape(callback: (RsError?) -> Unit) {
        val id = requireLandscapeId()
        openedLandscapeId = id
        // the landscape view lives on the GL thread; the pages on the main one
        window.glThreadController.post {
            val task = OpenLandscapeTask(window.glView.screen.landscapeNest, id)
            task.onFinishSignal.once { Clock.mainThread().post { callback(task.error) } }
            task.start()
            window.glView.waitScreenController.addTask(task, true)
        }
    }

    fun dispose() {
        stack.clear()
        nextPages.clear()
        openedLandscapeId = null
        onTitleChange.removeAll()
    }

    // what the editor pages (yo.lib.mp.window.edit) call on their host.
    /** The pages' hint over the landscape; where the editor lays it out is shown nowhere. */
    val messageLabel: RsButton by lazy { RsButton().apply { name = "message-label"; initialize() } }

    /** Writes the opened landscape's manifest to its disk repository (as the eraser saves it). */
    fun requestSave() {
        val id = openedLandscapeId ?: return
        val info = LandscapeInfoCollection.getOrNull(id) ?: return
        YoModel.landscapeManager.diskRepo.saveFile(id, LandscapeInfo.MANIFEST_FILE_NAME, info.manifest.serializeToString()).start()
    }
}
