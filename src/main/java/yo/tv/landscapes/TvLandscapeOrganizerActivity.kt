/*
 * Hosts the TV landscape organizer browse fragment and hands the organizer's result back to the
 * calling activity. The fragment gets this activity's intent extras. Once it reports creation, the
 * activity sets a callback on the activity-scoped LandscapeOrganizerViewModel. That callback
 * writes the result into an Intent, sets RESULT_OK and finishes. When the activity is recreated,
 * initHost attaches the callback directly.
 */
package yo.tv.landscapes

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.background.AppHost
import landscape.ui.putLandscapeExtras
import app.menu2.YoFragmentActivity
import app.settings.LandscapeOrganizerViewModel
import app.tv.organizer.OrganizerBrowseFragment
import rs.core.event.ChangeListener
import rs.core.log
import yo.app.R as AppResources
import landscape.ui.LandscapeViewModelFactory
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class TvLandscapeOrganizerActivity : YoFragmentActivity(
    AppHost.readinessChecker,
    AppResources.id.fragment_container
) {

    private fun subscribeResult() {
        // The view model is scoped to this activity, so the same instance outlives configuration
        // changes.
        val vm = ViewModelProvider(
            this, LandscapeViewModelFactory.factory)[LandscapeOrganizerViewModel::class.java]
        // Assigning replaces any earlier callback, so running subscribeResult from both initHost
        // and onFragmentReady leaves one handler.
        vm.onResult = { result: LandscapeOrganizerResult ->
            finishWithResult(result)
        }
    }

    private fun onFragmentReady(fragment: Fragment) {
        subscribeResult()
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val data = Intent()
        result.putLandscapeExtras(data)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun createInitialFragment(savedInstanceState: Bundle?) =
        OrganizerBrowseFragment().apply {
            arguments = intent.extras
            // Subscription waits for the fragment's onCreated event; the value is cast to Fragment
            // but otherwise unused.
            onCreated.addListener(ChangeListener<Any?> { onFragmentReady(it as Fragment) })
        }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(AppResources.layout.tv_landscape_organizer_activity)
        log("TvLandscapeOrganizerActivity", "doCreate: $intent")

        // The fragment already exists when restored from saved state
        if (supportFragmentManager.findFragmentById(AppResources.id.fragment_container) != null) {
            subscribeResult()
        }
    }

}
