/*
 * Adapts the shared edit view model to an Android screen. It exposes a ViewState property for the
 * photo, messages and progress, and an event dispatcher for waiting and error notices. Each
 * inference task that starts is subscribed to: progress becomes a percentage in viewState, errors
 * become ShowTaskError events, and finishing detaches listeners and may call done(). The model
 * starts paused. Until resume, the dialog callback and finish() are held back, then replayed in
 * that order.
 */
package app.calvedor

import android.net.Uri
import app.task2.HostWindowBase
import image.bitmap2.EncodedImage
import i18n.Localizer
import rs.core.RsError
import rs.core.p
import rs.core.event.BooleanProperty
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.task.TaskResult
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.edit.CalveDorViewModel

class AndroidCalveDorViewModel : CalveDorViewModel() {
    sealed class UiEvent {
        class ShowWaiting : UiEvent()
        data class ShowTaskError(val message: String?) : UiEvent()
    }

    data class ViewState(
        val photoUri: Uri?,
        val waitMessage: String,
        val disclaimer: String,
        val progress: Int
    )

    private var finishRequested = false
    /**
     * Holds at most one deferred callback; a second deferral while paused replaces the first.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Starts true, so anything requested before the first resume is deferred.
     */
    private var isPaused: Boolean = true

    val events = EventDispatcher<Any?>()
    val viewState = BooleanProperty(
        ViewState(
            photoUri = null,
            waitMessage = "",
            disclaimer = "",
            progress = 0
        )
    )

    init {
        // Every inference task start is handled, including tasks started on retry.
        onInferenceTaskStart.add { handleTaskStart(it) }
    }

    override fun beforeOpenView(landscapeId: String, photo: EncodedImage, thumbnail: EncodedImage?, callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit) {
        super.beforeOpenView(landscapeId, photo, thumbnail, callback)
        // Set after the super call, so this deferring wrapper is what _callback holds once the
        // method returns.
        _callback = { action, image -> deferCallback(callback, action, image) }
    }

    override fun finish() {
        if (isPaused) {
            // The request is only recorded here; resume calls finish again when it is no longer
            // paused, which reaches super.finish.
            finishRequested = true
        } else {
            super.finish()
        }
    }

    // UI

    fun startWizard() {
        p("AuthorLandscape.Wizard", "AndroidCalveDorViewModel.onViewCreated()")
        done()
    }

    fun onViewCreated() {
        p("AndroidCalveDorViewModel.onViewCreated()")
        attach()
        // Content URLs go through showWaitState to find the photo; other ids are treated as a path
        // with photo.jpg appended.
        if (landscapeId.startsWith("content")) {
            showWaitState()
        } else {
            viewState.value = ViewState(
                photoUri = Uri.parse("$landscapeId/photo.jpg"),
                waitMessage = getWaitMessage(),
                disclaimer = getDisclaimer(),
                progress = 0
            )
        }
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false

        // Run the callback that was deferred while paused.
        pendingAction?.invoke()
        // Cleared after invoking as well, in case no action was pending.
        pendingAction = null

        if (finishRequested) {
            finish()
        }
        // Reset even when finish ran, so a stale request never carries into the next resume.
        finishRequested = false
    }

    private fun handleTaskStart(task: SkyMaskInferenceServerTask) {
        subscribeToTask(task)
    }

    private fun onTaskError(e: RsError?) {
        showError(e)
    }

    private fun showError(e: RsError?) {
        // A null error shows the localized "Error"; otherwise title and message are joined on two
        // lines.
        val text = if (e == null) Localizer.localize("Error")
        else "${e.title}\n${e.message}"
        events.dispatch(UiEvent.ShowTaskError(text))
    }

    private fun subscribeToTask(task: SkyMaskInferenceServerTask) {
        events.dispatch(UiEvent.ShowWaiting())
        lastTaskError.add(::onTaskError)
        task.onProgressSignal.add(onTaskProgressUpdate)
        // The finish listener is added once, while progress is removed by hand in onTaskFinished.
        task.onFinishSignal.addOnce(onTaskFinished)
    }

    private fun deferCallback(callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit, action: HostWindowBase.DialogAction, image: EncodedImage?) {
        if (isPaused) {
            // The stored action clears itself before running the callback, so it cannot run twice.
            pendingAction = {
                pendingAction = null
                callback(action, image)
            }
        } else {
            callback(action, image)
        }
    }

    private fun showWaitState() {
        // Only directory content URLs are searched for photo.jpg; anything else shows no photo.
        val photoUri = if (UrlContent.isDirectory(landscapeId)) {
            val directoryUri = Uri.parse(landscapeId)
            UrlContent.findFileInContentUrl(directoryUri, "photo.jpg")?.uri
        } else {
            null
        }
        viewState.value = ViewState(
            photoUri = photoUri,
            waitMessage = getWaitMessage(),
            disclaimer = getDisclaimer(),
            progress = 0
        )
    }

    private val onTaskFinished: (Event?) -> Unit = finished@{ e ->
        val event = e as? TaskResult ?: return@finished
        val task = event.task as SkyMaskInferenceServerTask
        lastTaskError.remove(::onTaskError)
        task.onProgressSignal.remove(onTaskProgressUpdate)
        if (task.isSuccess()) {
            done()
            return@finished
        }
        val status = task.inferenceTaskStatus
        // A failure with "sky_not_found" still ends the flow through done(); other failures leave
        // the view as it is.
        if (status?.errorCode == "sky_not_found") {
            done()
        }
    }

    private val onTaskProgressUpdate: (Event?) -> Unit = progress@{ e ->
        val event = e as? TaskResult ?: return@progress
        // Example: 3 of 4 done gives 75.0, stored as 75.
        val progress = event.progressDone().toFloat() / event.progressTotal() * 100
        viewState.value = viewState.value.copy(progress = progress.toInt())
    }
}
