/*
 * Shows the sky-detection step of a photo dialog and reports the user's choice through a callback.
 * beforeOpenView must run first, because it sets the lateinit photo and callback. attach asks the
 * sky inference server task for a mask only when none exists yet. A failure stores its event and
 * error and schedules the repeater; a finish clears the error, unhooks the listeners, stores the
 * returned mask and calls onChange. goBack, onSkip and done each invoke the callback and then
 * finish, which sets isFinished and calls onFinish.
 */
package yo.lib.mp.window.edit

import i18n.Localizer
import image.bitmap2.EncodedImage
import app.task2.HostWindowBase
import rs.core.event.BooleanProperty
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.RsError
import rs.core.log
import rs.core.task.TaskEvent
import rs.lib.mp.ui.Actor as ViewModelBase
import app.util.RetryController as AuthorItemSource
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class CalveDorViewModel: ViewModelBase() {
    var isFinished = false
    var inferenceTask: SkyMaskInferenceServerTask? = null
    /**
     * Built in asyncLoadPhotoMask with a block that calls retry(); detach and onDispose dispose it
     * and set it to null.
     */
    var autoRepeater: AuthorItemSource? = null
    /**
     * Set only by onInferenceTaskError and cleared at the start of each load, so it holds the
     * latest failed attempt of the current run.
     */
    var lastTaskEvent: TaskEvent? = null
    /**
     * Set only by beforeOpenView; reading it through callback before that call throws, since it is
     * lateinit.
     */
    protected lateinit var _callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit
    var onFinish: (() -> Unit)? = null
    var onChange: (() -> Unit)? = null

    lateinit var landscapeId: String

    lateinit var photo: EncodedImage
    private set

    var currentMask: EncodedImage? = null

    val onInferenceTaskStart = EventDispatcher<SkyMaskInferenceServerTask>()

    /**
     * Holds the error of the latest failed inference attempt; it is null before any failure, at
     * the start of a load and after any finish.
     */
    var lastTaskError = BooleanProperty<RsError?>(null)
    
    open fun beforeOpenView(landscapeId: String, photo: EncodedImage, currentMask: EncodedImage?, callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        this._callback = callback
    }

    fun getTitle(): String = Localizer.translate("New landscape") + " - " + Localizer.translate("Sky")

    fun getWaitMessage(): String = Localizer.translate("Detecting the sky on the image") + "..."

    fun getHeader(): String = Localizer.translate("Do you want the sky to reflect the weather?")

    fun getMessage(): String = Localizer.translate("YoWindow will cut out the sky from the picture to display the actual weather instead")

    fun getDisclaimer() : String = Localizer.translate("Your photo will be sent to YoWindow server to detect the sky.") +
            " " + Localizer.translate("The photo will NOT be kept on the server.")

    fun goBack() {
        log("AuthorLandscape.Wizard", "goBack()")
        callback.invoke(HostWindowBase.DialogAction.BACK,null)
        finish()
    }

    fun onSkip() {
        log("AuthorLandscape.Wizard", "onSkip()")
        // Skipping passes DONE with no mask, even when currentMask holds one, unlike done().
        callback.invoke(HostWindowBase.DialogAction.DONE,null)
        finish()
    }

    fun done() {
        log("AuthorLandscape.Wizard", "done(), mask=$currentMask")
        // currentMask can still be null here if no task has returned mask bytes.
        callback.invoke(HostWindowBase.DialogAction.DONE,currentMask)
        finish()
    }

    fun retry() {
        // Needs a prior failure: lastTaskEvent is null after asyncLoadPhotoMask resets it, and
        // checkNotNull then throws.
        checkNotNull(lastTaskEvent).getHandle()?.retry(true,true)
    }

    protected open fun finish() {
        isFinished = true;
        log("AuthorLandscape.Wizard", "finish()")
        onFinish?.invoke()
    }

    fun attach() {
        // A mask given to beforeOpenView, or one kept from an earlier finish, means no server
        // request is made.
        if (currentMask == null) {
            asyncLoadPhotoMask()
        }
    }

    fun detach() {
        // inferenceTask is left set; a later attach starts a new task only if currentMask is still
        // null.
        inferenceTask?.cancel()
        autoRepeater?.dispose()
        autoRepeater = null
    }

    private fun asyncLoadPhotoMask() {
        log("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        // Clears the previous run's failure before the new task starts, and disposes any old
        // repeater so only one exists.
        lastTaskEvent = null
        lastTaskError.setValue(null)
        autoRepeater?.dispose()
        autoRepeater = AuthorItemSource {
            retry()
        }
        val task = SkyMaskInferenceServerTask(photo.data)
        inferenceTask = task
        // once means only the task's first start is forwarded, even if it starts again on a retry.
        task.onStartSignal.once { onInferenceTaskStart.dispatch(task) }
        task.onErrorSignal.add(::onInferenceTaskError)
        task.onFinishSignal.add(::onInferenceTaskFinish)
        task.start()
    }

    internal fun onInferenceTaskError(e: Event?) {
        val t = e as TaskEvent
        t.consume()
        // Kept so that retry() can reach this task's handle.
        lastTaskEvent = t
        lastTaskError.setValue(t.task.error)
        autoRepeater?.schedule()
    }

    internal fun onInferenceTaskFinish(e: Event?) {
        val te = e as TaskEvent
        val task = te.task as SkyMaskInferenceServerTask
        log("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=${task.isSuccess()}")
        lastTaskError.setValue(null)
        // Unhooks both listeners and drops the task reference, so a later detach does not cancel a
        // task that has already finished.
        task.onErrorSignal.remove(::onInferenceTaskError)
        task.onFinishSignal.remove(::onInferenceTaskFinish)
        inferenceTask = null
        autoRepeater?.reset()
        val byteArray = task.maskByteArray
        // A finish without mask bytes also clears any earlier mask, so done() would then pass
        // null.
        if (byteArray != null) {
            currentMask = EncodedImage(byteArray, -1, -1)
        } else {
            currentMask = null
        }
        onChange?.invoke()
    }

    override fun onDispose() {
        autoRepeater?.dispose()
        autoRepeater = null
    }

    companion object {
        const val MAX_INFERENCE_PHOTO_SIZE = 1920
    }

    val callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit
        get() = _callback


    val originalPhotoImageId = "paris"

    val resultMp4VideoName = "paris_scroll"
}
