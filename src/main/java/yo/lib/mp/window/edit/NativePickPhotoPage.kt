/*
 * Lets the user pick a JPEG from the given export source, then creates a new landscape id and
 * queues saving the photo. doStart clears any earlier mask, moves the wait screen to its end time,
 * installs a manual wait-screen task when none is active, and opens the picker. A null pick goes
 * back, and a failed id shows an alert whose dismissal opens the picker again. The id task and the
 * watcher of the photo save both sit in one LoadTask, whose finish calls done() unless it was
 * cancelled or the page stopped.
 */
package yo.lib.mp.window.edit

import report.ErrorReporter
import i18n.Localizer
import image.bitmap2.EncodedImage
import app.task2.HostWindowBase
import rs.core.log
import rs.core.task.LoadTask
import rs.core.task.WaitScreenTask
import rs.core.task.WatcherTask
import rs.lib.mp.ui.DialogButton
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(val source: HostWindowBase.ExportSource) : NativePage() {
    override fun doFinish() {
    }

    override fun doStart() {
        // A new photo starts without a mask, so the sky page that follows gets none from the host.
        host.maskPng = null
        // Wait-screen calls run on the GL thread through glThreadController.async.
        glThreadController.async {
            val waitScreenController = host.win.stage.waitScreenController
            waitScreenController.setCheck(false)
            waitScreenController.playDirector.seek(waitScreenController.playDirector.getEndTime())
        }
        // Install a manual wait-screen task unless one is already active
        var manualWaitTask = host.waitScreenManualTask
        if (manualWaitTask == null) {
            manualWaitTask = WaitScreenTask()
            host.setWaitScreenManualTask(manualWaitTask)
            // The task is created and stored on the host here, but handed to the wait-screen
            // controller on the GL thread.
            glThreadController.async {
                val waitScreenController = host.win.stage.waitScreenController
                log("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                waitScreenController.setManualTask(manualWaitTask, true)
            }
        }
        pickImage()
    }

    private fun onImagePicked(jpegByteArray: EncodedImage?) {
        // Stored even when null, so a cancelled pick also drops the previous photo.
        host.photoJpg = jpegByteArray
        val jpgBytes = jpegByteArray?.data
        log("photoJpg=$jpgBytes")
        if (jpgBytes == null) {
            host.onBackAction()
            return
        }

        val loadTask = LoadTask()
        loadTask.setName("NativePickPhotoPage, create files")

        val landscapeIdTask = YoModel.landscapeManager.diskRepo.acquireNewId()
        landscapeIdTask.onFinishSignal.one {
            val newId = landscapeIdTask.getId()
            if (newId == null) {
                ErrorReporter.reportError(IllegalStateException("acquireNewId() failed"))
                // Cancelling makes the loadTask finish handler return before done().
                loadTask.cancel()
                val alert = host.win.nativeUi.createAlert()
                alert.setTitle(Localizer.translate("Error"))
                alert.setMessage("acquireNewId()")
                alert.addButton(DialogButton("OK"))
                // Each dismissal reopens the picker, so the user can try again or cancel there.
                alert.setOnDismiss { pickImage() }
                alert.show()
                return@one
            }
            val landscapeId = newId
            host.landscapeId = landscapeId
            log("landscapeIdTask.onFinish(), landscapeId=$landscapeId")
            val saveTask = host.requestPendingSaveTask()
            saveTask.setIncludeNomediaFile(true)
            saveTask.setPhotoJpg(checkNotNull(host.photoJpg).data)
            // The watcher is added to loadTask from inside the id task's finish handler, after the
            // save task has its photo bytes.
            val finalTask = WatcherTask(saveTask)
            finalTask.isWatcher = true
            loadTask.add(finalTask)
            host.checkNextDiskOperation()
        }

        loadTask.add(landscapeIdTask)

        loadTask.onFinishSignal.one {
            log("NativePickPhotoPage.onFinish saving")
            // Set by the failed-id path above.
            if (loadTask.isCancelled) {
                return@one
            }
            if (isRunning()) {
                host.requireLandscapeId()
                done()
            }
        }
        loadTask.start()
    }

    private fun pickImage() {
        host.win.nativeUi.startExport(source, EncodedImage.ImageFormat.JPEG) { image: EncodedImage? ->
                log("AuthorLandscape.Wizard", "received image from $source")
                onImagePicked(image)
        }
    }
}
