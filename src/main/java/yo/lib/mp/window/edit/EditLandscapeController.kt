package yo.lib.mp.window.edit

import app.task2.AppWindow
import rs.core.event.Signal
import app.ui.control.RsButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscape editor of a window: its pages (horizon, pan, sky edge) and whether one is open.
 * The editor pages themselves are shown nowhere in the code, so no page opens: editPage hands
 * back at once with nothing changed, the window stays in its regular mode and back is not taken.
 */
class EditLandscapeController(val window: AppWindow) {
    class Page(val name: String)

    val horizonPage = Page("horizon")
    val panPage = Page("pan")
    val skyEdgePage = Page("skyEdge")
    val onTitleChange = Signal()
    var openedLandscapeId: String? = null
        private set
    var glTitle: String? = null
        private set
    var showTitle = false
        private set
    var showUpButton = false
        private set

    fun isOpen(): Boolean = openedLandscapeId != null

    /** [callback] gets whether the landscape was changed and the landscape id. */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, String?) -> Unit) {
        callback(false, landscapeId)
    }

    /** Whether back was taken by an open page. */
    fun onBackAction(): Boolean = isOpen()

    fun dispose() {
        openedLandscapeId = null
        onTitleChange.removeAll()
    }

    // edit9: what the editor pages (yo.lib.mp.window.edit) call on their host.
    /** The pages' hint over the landscape; where the editor lays it out is shown nowhere. */
    val messageLabel: RsButton by lazy { RsButton().apply { name = "message-label"; initialize() } }

    /** Writes the opened landscape's manifest to its disk repository (as the eraser saves it). */
    fun requestSave() {
        val id = openedLandscapeId ?: return
        val info = LandscapeInfoCollection.getOrNull(id) ?: return
        YoModel.landscapeManager.diskRepo.saveFile(id, LandscapeInfo.MANIFEST_FILE_NAME, info.manifest.serializeToString()).start()
    }
}
