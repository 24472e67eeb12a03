package yo.host.ui.landscape

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/** An imported landscape in "My landscapes": a long press selects it, Delete and the dialog's Delete remove it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AuthorLandscapeDeleteStartTest {
    @Test
    fun aDeletedLandscapeLeavesMyLandscapes() {
        val main = OrganizerStartTest.startMainScreen()
        // a landscape stored as the import stores one: a new folder of the author repository with its manifest
        val repo = YoModel.landscapeManager.diskRepo
        val idTask = repo.acquireNewId().also { it.start() }
        StartTest.runUntil { idTask.isFinished }
        val id = checkNotNull(idTask.getId())
        val manifest = LandscapeManifest().apply { name = "Garden"; type = LandscapeInfo.TYPE_PICTURE }
        val save = repo.saveFile(id, LandscapeInfo.MANIFEST_FILE_NAME, manifest.serializeToString()).also { it.start() }
        StartTest.runUntil { save.isFinished }

        val organizer = OrganizerStartTest.openOrganizer(main)
        val viewModel = OrganizerStartTest.viewModel(organizer)
        val mine = { viewModel.categories.value!!.first { it.id == "author" }.items }
        StartTest.runUntil { mine().singleOrNull()?.isPending == false && OrganizerStartTest.items(organizer, "My landscapes").size == 1 }
        // a long press selects it (pressed again while its row still shows the item as it was listed, before it was read)
        val actions = organizer.requireView().findViewById<ViewGroup>(R.id.selection_actions)
        StartTest.runUntil { OrganizerStartTest.items(organizer, "My landscapes").firstOrNull()?.performLongClick() == true || actions.childCount > 0 }
        val delete = (0 until actions.childCount).map { actions.getChildAt(it) as Button }.first { it.text.toString() == "Delete" }
        delete.performClick()
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartTest.runUntil { mine().isEmpty() }
        assertEquals(0, OrganizerStartTest.items(organizer, "My landscapes").size)
        assertFalse(File(id.removePrefix("file://")).exists())
    }
}
