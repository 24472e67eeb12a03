package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.documents.DocumentInfoResolver
import app.eraser.EraserTool
import app.file.FileTypes
import app.navigation2.FragmentNavigator
import app.properties.BasePhotoFragment
import app.properties.SkyEraserHost
import data.PhotoDataHolder
import eraser.viewmodel.EraserViewModel
import i18n.Localizer
import photo2.PhotoData
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.ui.view.ProgressView

/**
 * The sky eraser, the landscape editor that LandscapeIntents.buildOpenIntent opens (yo.skyeraser.ACTION_OPEN_LANDSCAPE):
 * its data names a saved landscape, which opens on the editor (the eraser's view model decides how it is edited), or a
 * photo, a new landscape, which opens on its rotation first. Its screens (FragmentNavigator) edit the landscape's
 * photo data, held here and in the view model; its answer is the landscape (data) with the params its screens set.
 */
class SkyEraserActivity : AppCompatActivity(), SkyEraserHost, PhotoDataHolder {
    /** The eraser's screens log their steps to analytics. */
    @JvmField
    var analyticsEnabled = true

    /** [analyticsEnabled] under the name the preview screens read. */
    val trackEvents: Boolean
        get() = analyticsEnabled

    private lateinit var viewModel: EraserViewModel
    private val answer = Intent()
    private val navigationListener: (Any?) -> Unit = { (it as? EraserTool)?.let(::openScreen) }

    fun getProgressView(): ProgressView = findViewById(R.id.progress)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        viewModel = ViewModelProvider(this)[EraserViewModel::class.java]
        viewModel.arguments = intent.extras ?: Bundle()
        viewModel.onNavigate = ::openScreen
        viewModel.navigationSignal.add(navigationListener)
        viewModel.onDismiss = { finish() }
        viewModel.onCancel = { cancelEditing() }
        val uri = checkNotNull(intent.data) { "no landscape" }
        answer.data = uri
        if (savedInstanceState != null || viewModel.landscape != null) return
        val id = uri.toString()
        if (DocumentInfoResolver.getInfoSafe(id)?.image == true || FileTypes.detect(id) == FileTypes.FileType.IMAGE) {
            // a photo: a new landscape
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = LandscapeInfo.TYPE_PICTURE
            manifest.defaultView.isOutlineBlurRequired = true
            info.setManifest(manifest)
            viewModel.landscape = PhotoData(info).also { it.uri = uri }
            openScreen(EraserTool.ROTATE)
            return
        }
        val task = LandscapeManifestLoadTask(id)
        task.onFinishSignal.once {
            val info = LandscapeInfoCollection.getOrNull(id)
            if (info == null || !info.hasManifest) {
                Toast.makeText(this, Localizer.localize("Landscape load error"), Toast.LENGTH_SHORT).show()
                finish()
                return@once
            }
            // the landscape as it is saved, and its edit data
            viewModel.landscape = PhotoData(info, PhotoData(info))
            viewModel.navigateToEdit()
        }
        task.start()
    }

    private fun openScreen(tool: EraserTool) {
        val fragments = supportFragmentManager
        when (tool) {
            EraserTool.SKY_EDITOR -> FragmentNavigator.openFragment(fragments, true, true)
            EraserTool.PROPERTIES -> FragmentNavigator.openFragmentWithSave(fragments, true, true)
            EraserTool.ROTATE -> FragmentNavigator.openSecondaryFragment(fragments, true, true, false)
            else -> {}
        }
    }

    override fun getPhotoData(): PhotoData? = viewModel.landscape

    override fun loadPhotoData(delayMs: Int, fullResolution: Boolean, callback: PhotoDataHolder.Callback) {
        viewModel.onLandscapeLoaded = { data ->
            if (data != null) {
                callback.onLoaded(data)
            } else {
                Toast.makeText(this, Localizer.localize("Landscape load error"), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        viewModel.loadLandscape(delayMs, fullResolution)
    }

    /** A landscape id names the answer's landscape (a new one); other values go as they are. */
    override fun setParam(key: String, value: Any?) {
        when (value) {
            is Boolean -> answer.putExtra(key, value)
            is String -> {
                answer.data = Uri.parse(value)
                answer.putExtra(key, true)
            }
        }
        setResult(Activity.RESULT_OK, answer)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = intent.getBooleanExtra(key, defaultValue)

    /** [tool] is done: the view model names the next screen. */
    override fun openTool(tool: EraserTool) = viewModel.onForwardClick(tool)

    override fun completeEditing() = finish()

    override fun cancelEditing() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun close() = finish()

    override fun onDestroy() {
        viewModel.navigationSignal.remove(navigationListener)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // a screen may keep back for itself (it saves first, or asks)
        val screen = supportFragmentManager.findFragmentById(FragmentNavigator.containerId) as? BasePhotoFragment
        if (screen != null && screen.isProgressShown) return
        if (supportFragmentManager.backStackEntryCount > 1) supportFragmentManager.popBackStack() else finish()
    }

    companion object {
        const val ACTION_OPEN_LANDSCAPE = "yo.skyeraser.ACTION_OPEN_LANDSCAPE"
    }
}
