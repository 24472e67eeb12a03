package app.landscape.control

import i18n.Localizer.translate
import landscapetask.LandscapeSearchResult
import landscapetask.LandscapeTaskFactory
import app.data.Bundle2
import platform.checkInitialized
import rs.core.event.EventListeners
import rs.core.p
import rs.core.task.TaskResult
import rs.core.task.ValueTask
import yo.lib.mp.model.storage.YoStorage as LandscapeStorage
import ui.ActivityResult
import uimodel.ProgressState
import app.model.ToastMessage

/**
 * Drives landscape import and load tasks and reports progress, results and toasts through
 * callbacks that must all be assigned before any public method runs.
 */
class ImportLandscapeController {
    lateinit var onProgressViewStateChanged: (ProgressState) -> Unit
    lateinit var onLandscapeImported: (categoryId: String, landscapeId: String) -> Unit
    lateinit var onShowToast: (ToastMessage) -> Unit
    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onLandscapeCategoryUpdated: (id: String) -> Unit

    private var importing = false
    private var importTask: ValueTask? = null
    private var importedLandscapeUri: String? = null

    private fun setImporting(v: Boolean) {
        checkInitialized()
        importing = v
    }

    fun importLandscapesFromUri(uriString: String) {
        p("ImportLandscapeController", "importLandscapesFromUri: $:")
        checkInitialized()
        // A second import request while one is running is dropped, not queued.
        if (isImporting()) {
            p("ImportLandscapeController", "importLandscapesFromUri: already running")
            return
        }
        check(importTask == null)
        check(!isImporting())
        setImporting(true)
        onProgressViewStateChanged(ProgressState(true, translate("Please wait...")))
        val task = LandscapeTaskFactory.createImportTask(uriString)
        // The listener is added before start() so a task that finishes at once still reports its
        // result.
        task.onFinishSignal.add(EventListeners.create { e -> onImportTaskFinished(task, it = e) })
        task.start()
        importTask = task
    }

    private fun onImportTaskFinished(task: ValueTask, it: TaskResult) {
        setImporting(false)
        // The import task's result is expected to be a LandscapeSearchResult; any other type
        // throws here.
        val r = task.result as LandscapeSearchResult
        importTask = null
        onProgressViewStateChanged(ProgressState(false))
        if (r.hasAuthorLandscapes()) {
            onLandscapeCategoryUpdated("author")
        }
        if (r.hasRecentLandscapes()) {
            onLandscapeCategoryUpdated("recent")
        }
        // One toast is always shown: "No landscapes found" only when neither category has
        // landscapes.
        if (!r.hasAuthorLandscapes() && !r.hasRecentLandscapes()) {
            onShowToast(ToastMessage(translate("No landscapes found"), true))
        } else {
            onShowToast(ToastMessage(translate("Your landscapes restored"), true))
        }
    }

    fun isImporting(): Boolean {
        checkInitialized()
        return importing
    }


    fun onActivityResult(result: ActivityResult) {
        checkInitialized()
        // Only results of type 10 are handled; the data must then be non-null or checkNotNull
        // throws.
        if (result.resultCode != 10) return
        val mediaUri = checkNotNull(result.data)
        when (result.requestCode) {
            1 -> {
                // Request 1 resumes a load that importLandscape deferred for the storage wizard,
                // so the URI saved there must still be present, including after state restore.
                val landscapeUri = checkNotNull(importedLandscapeUri)
                startLoadTask(landscapeUri)
            }

            2 -> importLandscapesFromUri(mediaUri)
            else -> throw IllegalStateException("Unexpected request code ${result.requestCode}")
        }
    }

    fun importLandscape(uriString: String) {
        checkInitialized()
        p("ImportLandscapeController", "import landscape $uriString")
        val storageAccess = LandscapeStorage.getLandscapeStorageAccess()
        // Without an available storage folder the URI is kept and the wizard shown; loading
        // resumes from onActivityResult with request code 1.
        if (LandscapeStorage.isSafAvailable() && !storageAccess.isStorageDirAvailable()) {
            importedLandscapeUri = uriString
            storageAccess.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard()
            return
        }
        onProgressViewStateChanged(ProgressState.SHOWN)
        startLoadTask(uriString)
    }

    fun cancelImport() {
        p("ImportLandscapeController", "onImportCancel")
        onProgressViewStateChanged(ProgressState(false))
        val t = importTask
        if (t != null) {
            // Listeners are removed before cancel so the finish handler cannot run and touch state
            // afterwards.
            t.onFinishSignal.removeAll()
            t.cancel()
            importTask = null
        }
        setImporting(false)
    }

    private fun startLoadTask(uri: String) {
        checkInitialized()
        val task = LandscapeTaskFactory.createLoadTask(uri = uri)
        // Load tasks are not stored in importTask, so cancelImport does not stop them.
        task.onFinishSignal.addOnce(EventListeners.create { e -> onLoadFinished(task, it = e) })
        task.start()
    }

    private fun onLoadFinished(task: ValueTask, it: TaskResult) {
        task.onFinishSignal.removeAll()
        onProgressViewStateChanged(ProgressState.HIDDEN)
        // A null result means nothing was loaded; only the progress view is hidden.
        val landscapeId = task.result as String?
        if (landscapeId != null) {
            onLandscapeImported("recent", landscapeId)
        }
    }

    fun onRestoreInstanceState(state: Bundle2) {
        p("ImportLandscapeController", "onRestoreInstanceState")
        importedLandscapeUri = state.getString("imported_landscape_uri")
    }

    fun onSaveInstanceState(outState: Bundle2) {
        p("ImportLandscapeController", "onSaveInstanceState")
        // The key is written only when a URI is pending, so a restore without it reads back null.
        importedLandscapeUri?.let { outState.putString("imported_landscape_uri", it) }
    }

    companion object
}
