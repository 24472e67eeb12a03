/*
 * Drives the eraser screen's landscape: it loads a PhotoData through LandscapeLoadTask, swaps in
 * an edit copy for the sky editor, and saves through a composite LoadTask whose children can be
 * appended while it runs. A landscape that still needs a name first runs FindLandscapeNameTask,
 * whose listener then adds a Platform save task. Any other landscape has its manifest and mask
 * rewritten in place, or is rewritten whole by Platform when it is an archive. Results reach the
 * UI only through the nullable callbacks and the two BooleanProperty signals, and onCleared
 * releases or drops all of them. landscape must be set before loading, saving or navigating to
 * edit.
 */
package eraser.viewmodel

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.eraser.EraserTool
import config.FeatureFlags
import bitmap.backup.Platform
import java.io.ByteArrayOutputStream
import loader.LandscapeLoadTask
import i18n.Localizer
import photo2.PhotoData
import rs.core.RsError
import rs.core.event.BooleanProperty
import rs.core.event.ItemSource
import rs.core.file.File
import rs.core.log
import rs.core.task.Actor
import rs.core.task.LoadTask
import rs.core.task.Task
import rs.core.task.TaskResult
import app.model.ToastMessage
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage

class EraserViewModel : ViewModel() {
    /**
     * Read here only for "param_remove_source", which sets isRemoveSrc on the Platform task that
     * saves a newly named landscape.
     */
    var arguments: Bundle = Bundle()
    var onNavigate: ((EraserTool) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onLandscapeLoaded: ((PhotoData?) -> Unit)? = null
    @JvmField var onSaveError: ((ToastMessage) -> Unit)? = null
    @JvmField var onSaveSuccess: ((Boolean) -> Unit)? = null
    @JvmField var onCompleted: (() -> Unit)? = null
    /**
     * Set by navigateTo, and it holds the next EraserTool rather than a boolean.
     */
    var navigationSignal = BooleanProperty<Any?>(null)
    /**
     * True from the start of saveLandscape until its composite save task finishes.
     */
    @JvmField val savingSignal = BooleanProperty(false)

    /**
     * Both flags only reflect whether the matching task field is set, and each finish handler
     * clears its field.
     */
    val isLoading get() = loadTask != null
    val isSaving get() = saveTask != null
    var landscape: PhotoData? = null

    private var loadTask: LandscapeLoadTask? = null
    private var saveTask: LoadTask? = null

    // reset before each save and passed to the name checker and the save task
    private var saveAttempt: Int = 0
    private var backupLandscape: PhotoData? = null

    fun onResume() {
    }

    fun loadLandscape(landscapeId: Int, sourceCompleted: Boolean) {
        // Only one load can run at a time. loadTask is cleared after onLandscapeLoaded runs, so a
        // load started from inside that callback fails this check.
        check(loadTask == null) { "Task already running" }
        val landscape = checkNotNull(this.landscape)
        val task = LandscapeLoadTask(landscape, landscapeId, sourceCompleted)
        loadTask = task
        task.onFinishSignal.once { e ->
            val landscapeCopy = task.getResult()
            log("AuthorLandscape.EraserViewModel", "landscape loaded: ${landscapeCopy?.id()}, ${task.getResult()}")
            onLandscapeLoaded?.invoke(task.getResult())
            loadTask = null
        }
        task.start()
    }

    fun saveLandscape() {
        log("AuthorLandscape.EraserViewModel", "saveLandscape")
        check(saveTask == null) { "Save task already running" }
        saveAttempt = 0
        ensureStorage()
        val landscape = checkNotNull(this.landscape)
        // An editable landscape with no source has no place to save back to, so it needs a fresh
        // "p<n>" name before Platform can write it.
        val needChooseLandscapeName = landscape.isEditable() && landscape.source == null
        savingSignal.set(true)
        val saveTask = LoadTask()
        if (needChooseLandscapeName) {
            // saveAttempt was just reset to 0, so the checker is chosen by the SAF flag. Once a
            // name is found, the listener appends the real save to saveTask.
            val findNameTask =
                FindLandscapeNameTask(FindLandscapeNameTask.createNameChecker(saveAttempt))
            findNameTask.onFinishSignal.once(onFindNameListener)
            saveTask.add(findNameTask, false, "successive")
        } else {
            saveTask.add(createSaveTask())
        }
        // Assigned before start so that onFindNameFinished, which requires saveTask to be set, can
        // append to it.
        this.saveTask = saveTask
        saveTask.onFinishSignal.once {
            log("AuthorLandscape.EraserViewModel", "saveLandscape: success=${saveTask.isSuccess()}")
            this.saveTask = null
            saveAttempt = 0
            savingSignal.set(false)
            // On failure an error toast is shown and the screen is dismissed. On success
            // onSaveSuccess always receives true.
            if (!saveTask.isSuccess()) {
                onSaveError?.invoke(ToastMessage(Localizer.translate("Error"), true))
                onDismiss?.invoke()
            } else {
                onSaveSuccess?.invoke(saveTask.isSuccess())
            }
        }
        saveTask.start()
    }

    private fun createSaveTask(): Task {
        val landscape = checkNotNull(this.landscape)
        // A landscape derived from another one saves back into its source's id, and otherwise its
        // own info id must exist.
        var sourceLandscapeId: String? = landscape.source?.id()
        if (sourceLandscapeId != null) {
            log("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=$sourceLandscapeId")
        }
        if (sourceLandscapeId == null) {
            sourceLandscapeId = checkNotNull(landscape.info?.id)
        }
        val isArchive = when {
            sourceLandscapeId.startsWith("file://") -> !File(sourceLandscapeId.removePrefix("file://")).isDirectory
            sourceLandscapeId.startsWith("content://") -> !UrlContent.isDirectory(sourceLandscapeId)
            else -> false
        }

        log("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            // An archive is rewritten whole by Platform with attempt 0 and no new name, with no
            // separate manifest or mask write.
            return Platform(0, landscape, null)
        }
        val result = LoadTask()
        // Prefers the info registered for this id in LandscapeInfoCollection and falls back to the
        // landscape's own info.
        val info = LandscapeInfoCollection.getOrNull(sourceLandscapeId) ?: landscape.info
        checkNotNull(info)
        val manifest = info.manifest
        manifest.modifySealed { clearSkyAutoMask(manifest) }
        info.requestDelta().manifest = true
        info.apply()
        val diskRepo = YoModel.landscapeManager.diskRepo
        val manifestSaveTask = diskRepo.saveFile(
            sourceLandscapeId,
            "landscape.ywlj",
            info.manifest.serializeToString()
        )
        result.add(manifestSaveTask)
        // A val copy of the id is needed because the lambda below cannot smart-cast the var
        // sourceLandscapeId to non-null.
        val landscapeId: String = sourceLandscapeId
        // The mask write is not added up front. saveMask appends it to result only after this task
        // finishes with bytes.
        val thumbnailSaveTask = createMaskTask().also { task ->
            task.onFinishSignal.once { saveMask(task, landscapeId, result) }
        }
        result.add(thumbnailSaveTask, false, "successive")
        return result
    }

    /**
     * An anonymous Actor that PNG-encodes landscape.mask at quality 100 when run. getResult
     * returns those bytes, or null when there is no mask.
     */
    private fun createMaskTask(): Actor = object : Actor() {
        private var mask: ByteArray? = null
        override fun doRun() {
            // The sky mask is written; a null mask leaves mask null, and saveMask then skips the file write
            // without failing the save.
            val result = landscape?.mask?.let { bitmap ->
                val out = ByteArrayOutputStream()
                // A failed compress ends the actor with an error, so saveMask adds no file write.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    errorFinish(RsError("error", "Compressing failed"))
                    return
                }
                out.flush()
                out.toByteArray()
            }
            if (result != null) mask = result
        }

        override fun getResult(): ByteArray? = mask

        fun setMask(value: ByteArray?) {
            this.mask = value
        }
    }

    /**
     * When SAF storage is used and its folder is no longer available, forgets that folder and returns false.
     */
    private fun ensureStorage(): Boolean {
        // Without SAF there is no folder that can be lost, so storage counts as available.
        if (!FeatureFlags.isSafEnabled()) return true
        val storage = YoStorage.landscapeStorage
        if (!storage.isStorageDirAvailable()) {
            storage.forgetCurrentStorageFolder()
            return false
        }
        return true
    }

    private fun navigateTo(screen: EraserTool) {
        // Only ROTATE has a next screen, and every other tool throws.
        when (screen) {
            EraserTool.ROTATE -> navigationSignal.set(EraserTool.SKY_EDITOR)
            else -> throw IllegalArgumentException("No next screen for $screen")
        }
    }

    fun onForwardClick(screen: EraserTool) {
        log("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        navigateTo(screen)
    }

    fun dismiss() {
        onDismiss?.invoke()
    }

    fun cancel() {
        onCancel?.invoke()
    }

    fun navigateToEdit() {
        log("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val sourceLandscape = this.landscape
        // With no landscape nothing happens, not even navigation.
        if (sourceLandscape != null) {
            val info = checkNotNull(sourceLandscape.info)
            val view = info.defaultView
            // Only an auto-masked landscape is replaced. Its source is discarded, and a "#temp"
            // copy is built whose views keep their horizon levels but all ask for sky. Otherwise
            // the same landscape goes to the sky editor.
            if (view.manifest.wasSkyAutoMasked) {
                sourceLandscape.discard()
                val landscape = createEditCopy(sourceLandscape)
                this.landscape = landscape
                landscape.extras = sourceLandscape.extras
                landscape.arguments = sourceLandscape.arguments
                landscape.rotation = sourceLandscape.rotation
                landscape.thumbnail = sourceLandscape.thumbnail
                landscape.preview = sourceLandscape.preview
                val manifest = info.manifest
                val newInfo = checkNotNull(landscape.info)
                val newLandscapeManifest = newInfo.manifest.copy()
                // Views are rebuilt from the source manifest, one per old view, so the copy has as
                // many views as the source.
                newLandscapeManifest.clearViews()
                for (oldViewManifest in manifest.views) {
                    val view = LandscapeViewManifest(newLandscapeManifest)
                    view.wantSky = true
                    view.horizonLevel = oldViewManifest.horizonLevel
                    newLandscapeManifest.addView(view)
                }
                // Orientation info is copied only for these two keys, and only where the source
                // manifest has an entry.
                val orientations = arrayListOf(1, 2)
                for (oi in orientations) {
                    val orientationInfo = info.manifest.getOrientationInfo(oi)
                    if (orientationInfo != null) {
                        newLandscapeManifest.setOrientationInfo(oi, orientationInfo)
                    }
                }

                newInfo.setManifest(newLandscapeManifest)
            }

            onNavigate?.invoke(EraserTool.SKY_EDITOR)
        }
    }

    fun close() {
        onDismiss?.invoke()
    }

    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        log("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresBackup")
        if (requiresBackup) {
            // The flag is set before the landscape is parceled, so it travels with it. onCleared
            // also keeps a flagged landscape that still has a bitmap.
            landscape?.backupRequired = true
        }
        outState.putParcelable("extra_photo_data", landscape)
        // Lets the restored screen know whether a save was in progress.
        outState.putBoolean("extra_is_saving", isSaving)
    }

    fun attachSaveListener() {
        // Does nothing when no save is running. Otherwise it releases the landscape once that save
        // finishes.
        saveTask?.onFinishSignal?.once { e ->
            val landscape = this.landscape
            landscape?.release()
            saveTask = null
        }
    }

    fun restoreSourceLandscape() {
        // Swaps an edit copy back to its source and releases the copy. Nothing changes if there is
        // no landscape or it has no source.
        val landscape = this.landscape ?: return
        val source = landscape.source ?: return
        landscape.release()
        this.landscape = source
    }

    fun onBackPressed(): Boolean {
        onDismiss?.invoke()
        // Always reports the back press as handled.
        return true
    }

    override fun onCleared() {
        navigationSignal.release()
        onNavigate = null
        onDismiss = null
        onCancel = null
        onSaveError = null
        onCompleted = null
        onSaveSuccess = null
        savingSignal.release()

        // The landscape is released only when no save is running and it either has no bitmap or is
        // not marked for backup. A running save still uses it.
        landscape?.let {
            if (!isSaving) {
                if (it.bitmap == null || !it.backupRequired) {
                    it.release()
                }
            }
        }
        backupLandscape?.release()
        onLandscapeLoaded = null
    }

    private fun onFindNameFinished(event: ItemSource) {
        val taskEvent = event as TaskResult
        val findNameTask = taskEvent.task as FindLandscapeNameTask
        log("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${findNameTask.getResult()}")
        // With no name found, nothing is appended, so the composite task finishes with only the
        // name search in it.
        val landscapeName = findNameTask.getResult() ?: return
        val landscapeIndex = findNameTask.foundIndex

        checkNotNull(saveTask)
        val landscape = checkNotNull(this.landscape)
        val info = checkNotNull(landscape.info)
        // A copy of the manifest is renamed and set back, rather than the current manifest being
        // edited in place.
        val newManifest = info.manifest.copy()
        newManifest.name = landscapeName
        info.setManifest(newManifest)

        // For example, with a saved counter of 4, "p5" taken and "p6" free, this saves as "p6"
        // with landscapeIndex 6.
        val saveTask2 = Platform(saveAttempt, landscape, landscapeName)
        saveTask2.isRemoveSrc = arguments.getBoolean("param_remove_source", false)
        saveTask2.onFinishSignal.once { e2 ->
            if (saveTask2.isSuccess()) {
                // The counter advances only when the write succeeds, so the next search starts
                // after this index, while a failed save leaves it unchanged.
                AppPreferences.setSavedAuthorLandscapeCounter(landscapeIndex)
            }
        }
        this.saveTask?.add(saveTask2, false, "successive")
    }

    /**
     * Wraps onFindNameFinished as the ItemSource listener that once() expects.
     */
    private val onFindNameListener = { event: ItemSource ->
        onFindNameFinished(event)
    }

    companion object {
        /**
         * Builds a "picture" landscape under the "#temp" info id with the source's name, and wraps
         * it together with the source in PhotoData.
         */
        fun createEditCopy(sourceLandscape: PhotoData): PhotoData {
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            manifest.name = checkNotNull(sourceLandscape.info).manifest.name
            info.setManifest(manifest)
            return PhotoData(info, sourceLandscape)
        }

        private fun saveMask(maskTask: Actor, landscapeId: String, saveTask: LoadTask) {
            log("AuthorLandscape", "compressing mask success=${maskTask.isSuccess()}")
            // A failed or empty mask task leaves the save without a mask file, but does not fail
            // it.
            if (!maskTask.isSuccess() || maskTask.getResult() == null) return
            val diskRepo = YoModel.landscapeManager.diskRepo
            val thumbnailSaveTask = diskRepo.saveFile(
              landscapeId,
              checkNotNull(maskTask.getResult()) as ByteArray,
              "mask.png",
              "image/png"
            )
            thumbnailSaveTask.onStartSignal.once {
                log("AuthorLandscape", "save mask task started")
            }
            // Appended to the same composite, after the manifest write that createSaveTask added.
            saveTask.add(thumbnailSaveTask, false, "successive")
        }

        private fun clearSkyAutoMask(manifest: LandscapeManifest) {
            manifest.defaultView.wasSkyAutoMasked = false
        }
    }
}
