package yo.host.ui.landscape

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.data.Bundle2
import app.intent.applyIntent
import app.map.MapRequest
import app.settings.LandscapeOrganizerViewModel
import app.ui.intent.toMap
import landscape.ui.LandscapeViewModelFactory
import permissions.PermissionChecker.Companion.getPermissionName
import photo.PhotoPickIntents
import rs.core.event.EventDispatcher
import ui.ActivityResult
import yo.app.R

/**
 * The phone's landscape organizer page, as LandscapeOrganizerController and
 * LandscapeOrganizerActivity use it: it tells when it is attached and detached, signals before it
 * opens another screen (backPressedSignal) and after that screen answers (resultSignal), hosts a
 * category's "more" page in R.id.landscape_categories_fragment, and runs its view model from its
 * arguments. Of the screens the view model asks for, the photo picker and web pages open; the
 * others are declared nowhere in the code (README).
 */
class LandscapeOrganizerFragment : Fragment() {
    val onAttachSignal = EventDispatcher<Fragment>()
    val onDetachSignal = EventDispatcher<Any?>()
    val backPressedSignal = EventDispatcher<Any?>()
    val resultSignal = EventDispatcher<Any?>()

    private lateinit var viewModel: LandscapeOrganizerViewModel

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        onAttachSignal.dispatch(this)
    }

    override fun onDetach() {
        super.onDetach()
        onDetachSignal.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.id = R.id.landscape_categories_fragment
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, LandscapeViewModelFactory.create())[LandscapeOrganizerViewModel::class.java]
        viewModel.onCategoriesLoaded = {}
        viewModel.onCategoryStateChanged = {}
        viewModel.onScrollToItem = {}
        viewModel.onScrollToCategory = {}
        viewModel.onShowUnlockDialog = {}
        viewModel.onShowDeleteLandscapesDialog = {}
        viewModel.onProgressStateChanged = {}
        viewModel.onShowToast = { Toast.makeText(requireContext(), it.text, if (it.duration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        viewModel.onShowPermissionDialog = { request ->
            val names = request.permissions.map { it.getPermissionName() }.toTypedArray()
            backPressedSignal.dispatch(null)
            requestPermissions(names, request.requestCode)
            pendingPermission = request
        }
        viewModel.onOpenActivity = { openActivity(it) }
        val params = LandscapeOrganizerViewModel.createParams(Bundle2((arguments ?: Bundle.EMPTY).toMap()))
        val savedState = savedInstanceState?.let { Bundle2(it.toMap()) }
        viewModel.onViewCreated(params, savedState)
    }

    private var pendingPermission: app.ui.event.PermissionRequest? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = pendingPermission ?: return
        pendingPermission = null
        resultSignal.dispatch(null)
        if (request.requestCode == requestCode) request.callback?.handleResult(grantResults)
    }

    private fun openActivity(request: MapRequest) {
        val intent = when {
            request.code == 3 -> PhotoPickIntents.pickImageIntent()
            // the sky eraser ("Edit Landscape") on the landscape the request names
            request.code == 7 -> app.landscape2.LandscapeIntents.buildOpenIntent(requireContext(), Uri.parse(checkNotNull(request.data.getString("landscapeId"))), null)
            request.url != null -> Intent(Intent.ACTION_VIEW, Uri.parse(request.url))
            else -> return
        }
        backPressedSignal.dispatch(null)
        viewModel.onActivityOpened(request)
        try {
            startActivityForResult(intent, request.code)
        } catch (e: ActivityNotFoundException) {
            resultSignal.dispatch(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultSignal.dispatch(null)
        val result = ActivityResult(requestCode, if (resultCode == Activity.RESULT_OK) 10 else 11)
        result.applyIntent(data)
        viewModel.onActivityResult(result)
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) viewModel.handleEraserResult(requestCode, app.landscape2.LandscapeIntents.parseLandscapeResult(data))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) viewModel.onHideFragment() else viewModel.showFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::viewModel.isInitialized) return
        val out = Bundle2()
        viewModel.saveState(out)
        outState.putAll(app.ui.intent.toBundle(out.toMap()))
    }

    override fun onDestroyView() {
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (::viewModel.isInitialized) viewModel.onDisposeFragment()
        super.onDestroy()
    }

    /** Back first closes the organizer's own state (selection mode); true when it did. */
    fun handlesBackPress(): Boolean = viewModel.onBackPressed()
}
