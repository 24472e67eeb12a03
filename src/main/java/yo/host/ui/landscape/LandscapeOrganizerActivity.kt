package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.background.AppHost
import app.menu2.YoFragmentActivity
import app.settings.LandscapeOrganizerViewModel
import landscape.ui.LandscapeViewModelFactory
import landscape.ui.putLandscapeExtras
import rs.core.event.ListenerFactory

/**
 * The landscape organizer as a screen of its own (TvFragment's organizer in selection mode): the
 * organizer fragment gets the intent's extras, and its result goes back to the caller as
 * RESULT_OK with the result's extras.
 */
class LandscapeOrganizerActivity : YoFragmentActivity(AppHost.readinessChecker, android.R.id.content) {

    override fun createInitialFragment(savedInstanceState: Bundle?) =
        LandscapeOrganizerFragment().apply {
            arguments = intent.extras
            // The view model is looked up through the fragment, so only once it is attached (as
            // LandscapeOrganizerController does).
            onAttachSignal.addListener(ListenerFactory.create<Fragment> { subscribeResult(it) })
        }

    override fun initHost(savedInstanceState: Bundle?) {
        // A restored fragment is attached already.
        supportFragmentManager.findFragmentById(android.R.id.content)?.let { subscribeResult(it) }
    }

    private fun subscribeResult(fragment: Fragment) {
        val vm = ViewModelProvider(fragment, LandscapeViewModelFactory.factory)[LandscapeOrganizerViewModel::class.java]
        vm.onResult = { result ->
            val data = Intent()
            result.putLandscapeExtras(data)
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
