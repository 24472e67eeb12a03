/*
 * Hosts a location search fragment in picker mode and turns its view-model events into activity
 * work: speech input, opening a row's properties screen and finishing with the chosen location. A
 * single ActivityResultController handles every launched activity. Each launch clears its
 * dispatcher and adds one handler, so only the newest request's result is delivered.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.menu2.ActivityResultController
import app.menu2.YoActivity
import app.permission.Ids
import app.permission.Layouts
import picker.PickerResult
import app.ui.intent.IntentHelper
import app.map.MapRequest
import viewmodel.WindowTransitionState
import yo.lib.mp.model.YoModel

class LocationPickerActivity : YoActivity(YoModel.buildAsyncAccess(), Ids.locationPicker) {
    /**
     * Set in initHost; any use before that throws.
     */
    private lateinit var activityResultController: ActivityResultController

    override fun createInitialFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val result = LocationSearchFragment.newPickerInstance()
        result.viewModel.searchEvents.add { handleActivityRequest(it) }
        result.viewModel.resultEvents.add { handleResultEvent(it) }
        result.viewModel.windowTransitions.add { openWindow(it) }
        return result
    }

    private fun handleResultEvent(e: PickerResult) {
        // Recents are updated before the result is set.
        finishWithLocation(e.id, e.isHome)
        val intent = Intent()
        intent.putExtra("locationId", if (e.isHome) "#home" else e.id)
        setResult(Activity.RESULT_OK, intent)
        // A null or empty id replaces the OK result with a cancel, so the caller receives no
        // location.
        if (TextUtils.isEmpty(e.id)) {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
        overridePendingTransition(0, 0)
    }

    private fun handleActivityRequest(o: MapRequest) {
        when (o.code) {
            // request code shared with the search fragment
            13 -> {
                val intent = IntentHelper.createSpeechIntent()
                // Clearing first drops the handler left from an earlier launch, so a late result
                // can't reach the wrong handler.
                activityResultController.dispatcher.removeAll()
                activityResultController.dispatcher.add { deliverActivityResult(it) }
                activityResultController.startFromActivity(this, intent)
                return
            }

            else -> return
        }
    }

    /** An activity the search asks for (a row's properties screen); its answer goes back to the search. */
    private fun openWindow(state: WindowTransitionState) {
        activityResultController.dispatcher.removeAll()
        // Results without extras are dropped; others are parsed and handed to the view model, if a
        // search fragment is showing.
        activityResultController.dispatcher.add { result ->
            val extras = result.data?.extras ?: return@add
            (getCurrentFragment() as LocationSearchFragment?)?.viewModel?.onPlaceEdited(LocationSearchFragment.parseLocationResult(extras))
        }
        activityResultController.startFromActivity(this, state.intent)
    }

    private fun deliverActivityResult(it: ActivityResultController.ActivityResult) {
        val fragment = getCurrentFragment() as LocationSearchFragment?
        if (fragment != null) {
            // The fragment always receives code 13, which matches the speech branch above.
            fragment.onActivityResult(13, it.resultCode, it.data)
        }
    }

    private fun finishWithLocation(id: String?, isHome: Boolean) {
        if (id == null || id.isEmpty()) {
            return
        }

        val locationManager = YoModel.locationManager
        // Home picks and ids already in recents are skipped, so an id is added only once; dispatch
        // runs only after a change.
        if (!isHome && !locationManager.containsRecent(id)) {
            locationManager.addRecentTrimmed(id)
            locationManager.dispatch()
        }
    }

    override fun handleBackPress() {
        val fragment = getCurrentFragment() as LocationSearchFragment?
        if (fragment == null || !fragment.handlesBackPress()) {
            super.handleBackPress()
        }
        overridePendingTransition(0, 0)
    }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(Layouts.locationPicker)
        activityResultController = ActivityResultController()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the controller doesn't claim fall through to the default handling.
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object
}
