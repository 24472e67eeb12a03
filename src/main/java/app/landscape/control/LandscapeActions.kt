package app.landscape.control

import app.data.Bundle2
import app.eraser.LandscapeResult
import app.landscape.LocationSettings
import app.map.MapRequest
import app.model.ToastMessage
import app.permission2.PermissionType
import app.permission2.ResultHandler
import app.settings.LandscapeEditorResult
import app.settings.LandscapeViewItem
import app.ui.event.PermissionRequest
import i18n.Localizer
import rs.core.event.EventDispatcher

/**
 * The author-landscape actions of the landscape organizer and the landscape card: a new landscape
 * from a photo, the sky eraser and the sky-edge (mask) eraser. Each opens its screen through a
 * request with an action-local code, which the host maps onto its own activity codes:
 * 1 camera, 2 gallery photo, 3 sky-edge eraser, 4 sky eraser. A request carries the landscape id
 * under "landscapeId" in its data, or the photo in its url. The eraser's answer comes back through
 * onEraserResult/onMaskEraserResult (handleSkyEraserResult on the card) as an editor result.
 */
class LandscapeActions {
    val onOpenActivity = EventDispatcher<MapRequest>()
    val onEditResult = EventDispatcher<LandscapeEditorResult>()
    val onCreateResult = EventDispatcher<LandscapeEditorResult>()
    val permissionRequest = EventDispatcher<PermissionRequest>()
    val toast = EventDispatcher<ToastMessage>()
    val onReloadUserLandscapes = EventDispatcher<Any?>()

    /** The card's names for the same requests and answers. */
    val mapRequestEvent: EventDispatcher<MapRequest>
        get() = onOpenActivity
    val editorResultEvent: EventDispatcher<LandscapeEditorResult>
        get() = onEditResult

    private var params: LocationSettings? = null

    /** A photo waiting for the storage permission before its landscape is made. */
    private var pendingPhoto: String? = null

    fun updateParams(params: LocationSettings) {
        this.params = params
    }

    fun isGalleryAndCameraButtonsDiscovery(): Boolean = params?.galleryAndCameraButtonsDiscovery ?: false

    /**
     * A new landscape from the image at [path]: the sky eraser opens on the photo. Storage must be
     * granted first (the new landscape is saved there); else the permission is asked and the photo
     * waits for it. [fromCamera] and [skyMasked] are false at every call and change nothing here.
     */
    fun createFromImage(path: String, fromCamera: Boolean, skyMasked: Boolean) {
        val checker = env.PlatformEnv.permissionChecker
        if (checker != null && !checker.isGranted(PermissionType.STORAGE)) {
            pendingPhoto = path
            permissionRequest.dispatch(createPermissionRequest())
            return
        }
        pendingPhoto = null
        val request = MapRequest(4)
        request.url = path
        onOpenActivity.dispatch(request)
    }

    fun openPhotoFile(uri: String) = createFromImage(uri, false, false)

    fun onPhotoSelected(uri: String) = createFromImage(uri, false, false)

    /** The storage permission a new landscape needs; once granted the waiting photo goes on. */
    fun createPermissionRequest(): PermissionRequest {
        val request = PermissionRequest(PermissionType.STORAGE)
        request.requestCode = 1
        request.message = Localizer.translate("A permission required to open files")
        request.callback = object : ResultHandler() {
            override fun handleResult(results: IntArray) {
                val photo = pendingPhoto ?: return
                val checker = env.PlatformEnv.permissionChecker
                if (checker != null && !checker.isGranted(PermissionType.STORAGE)) return
                createFromImage(photo, false, false)
            }
        }
        return request
    }

    /** The sky eraser on the organizer's selected landscape. */
    fun editLandscape() {
        val landscapeId = params?.selectedLandscapeId ?: return
        openEditor(4, landscapeId)
    }

    /** The sky-edge (mask) eraser on [item]. */
    fun handleItemAction(item: LandscapeViewItem) = openEditor(3, item.landscapeId)

    fun edit(item: LandscapeViewItem) = openEditor(3, item.landscapeId)

    fun eraseSky(item: LandscapeViewItem) = openEditor(4, item.landscapeId)

    /** The card's "Properties": the landscape opens in its editor, the sky eraser. */
    fun open(item: LandscapeViewItem) = openEditor(4, item.landscapeId)

    private fun openEditor(code: Int, landscapeId: String) {
        val data = Bundle2()
        data.putString("landscapeId", landscapeId)
        onOpenActivity.dispatch(MapRequest(code, data))
    }

    /** A new landscape goes out as a created one, a changed one as edited; else nothing changed. */
    fun onEraserResult(result: LandscapeResult) {
        val editorResult = LandscapeEditorResult(result.newLandscape || result.landscapeUpdated, result.landscapeId)
        when {
            result.newLandscape -> onCreateResult.dispatch(editorResult)
            result.landscapeUpdated -> onEditResult.dispatch(editorResult)
        }
    }

    fun onMaskEraserResult(result: LandscapeResult) = onEraserResult(result)

    fun handleSkyEraserResult(result: LandscapeResult) = onEraserResult(result)

    fun saveState(out: Bundle2) {
        out.putString("landscapeActions.pendingPhoto", pendingPhoto)
    }

    fun restoreState(state: Bundle2) {
        pendingPhoto = state.getString("landscapeActions.pendingPhoto")
    }

    fun dispose() {
        onOpenActivity.removeAll()
        onEditResult.removeAll()
        onCreateResult.removeAll()
        permissionRequest.removeAll()
        toast.removeAll()
        onReloadUserLandscapes.removeAll()
    }
}
