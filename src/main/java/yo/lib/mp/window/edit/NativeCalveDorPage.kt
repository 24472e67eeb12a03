/*
 * Opens the native sky-mask dialog for the host's landscape and acts on its answer. BACK returns
 * to the host; DONE without a mask only saves what is pending; a mask equal to host.maskPng
 * completes the page at once. A new mask marks the manifest's default view as auto-masked, then is
 * stored on the host and in the pending save task. After a save, afterSave reopens the landscape
 * and completes the page if it is still running.
 */
package yo.lib.mp.window.edit

import image.bitmap2.EncodedImage
import app.task2.HostWindowBase
import rs.core.RsError
import rs.core.log
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NativeCalveDorPage : NativePage() {
    override fun doFinish() {
    }

    override fun doStart() {
        log("NativeCalveDorPage.doStart()")
        val landscapeId = host.requireLandscapeId()
        val photoJpg = checkNotNull(host.photoJpg)
        // The lambda receives the dialog's action and the mask it returned, which may be null.
        host.win.nativeUi.openLandscape(landscapeId, photoJpg, host.maskPng) getCalveDor@{ action: HostWindowBase.DialogAction, maskPng: EncodedImage? ->
            log("AuthorLandscape.Wizard", "calveDor maskByteArray.ok: ${maskPng != null}, action=$action")
            if (action == HostWindowBase.DialogAction.BACK) {
                host.onBackAction()
                return@getCalveDor
            }
            // No mask: the manifest is left untouched, and completion waits for the pending save
            // to finish.
            if (maskPng == null) {
                val task = host.requestPendingSaveTask()
                task.onFinishSignal.one { afterSave() }
                host.checkNextDiskOperation()
                return@getCalveDor
            }
            // The host already holds this mask, so nothing is saved.
            val alreadyMasked = (host.maskPng == maskPng)
            if (alreadyMasked) {
                log("mask matched, call done()")
                done()
                return@getCalveDor
            }
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            val manifest = landscapeInfo.manifest
            // The flag is set inside modifySealed, and the manifest is then marked in the delta
            // before apply().
            manifest.modifySealed {
                val videoView = manifest.defaultView
                videoView.wasSkyAutoMasked = true
            }
            landscapeInfo.requestDelta().manifest = true
            landscapeInfo.apply()
            checkNotNull(host.photoJpg)
            host.setMaskPng(maskPng)

            val saveTask = host.requestPendingSaveTask()

            // The mask bytes go into the same pending save task, and afterSave runs once when it
            // finishes.
            saveTask.setMaskPng(maskPng.data)
            saveTask.onFinishSignal.one { afterSave() }
            host.checkNextDiskOperation()
        }
    }

    private fun afterSave() {
        log("AuthorLandscape.Wizard", "calveDor.onLandscapeSaved")
        // The page may have stopped while the save ran; in that case the landscape is not
        // reopened.
        if (!isRunning()) {
            return
        }
        val landscapeInfo = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
        if (landscapeInfo != null) {
            landscapeInfo.isReloadPending = true
        }
        // An error finishes the page with that error; on success the manual wait-screen task is
        // completed and cleared before done().
        host.openLandscape { e: RsError? ->
            if (e != null) {
                finish(e)
                return@openLandscape
            }
            if (!isRunning()) {
                return@openLandscape
            }
            val task = host.waitScreenManualTask
            task?.done()
            host.setWaitScreenManualTask(null)
            log("NativeCalveDorPage.openLandscape(), after toCheckStuck=true")
            done()
        }
    }
}
