package yo.host.ui.options

import android.os.Bundle
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.melrarel.MelraRelViewModel
import app.menu.AdvancedSettingsPage
import app.menu.SettingsPage
import app.navigation.ServerSelectDialog
import app.resources.SettingsActivityBase
import app.resources.SettingsListFragment
import yo.app.R
import yo.host.ui.options.comments.MelraRelActivity

/**
 * The "Advanced" screen that SettingsActivity opens: the rows of AdvancedSettingsPage.
 */
class AdvancedActivity : SettingsActivityBase() {
    override fun createInitialFragment(savedInstanceState: Bundle?): Fragment = AdvancedFragment()

    class AdvancedFragment : SettingsListFragment(R.xml.advanced_settings) {
        override fun buildModel(): SettingsPage = ViewModelProvider(this)[AdvancedSettingsPage::class.java]

        /**
         * The report needs the main window (its ErrorReporter), so the screen closes with 8, which
         * SettingsActivity hands on to the main screen. The blocked- and banned-accounts rows open
         * comments.MelraRelActivity in their mode.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (preference.key) {
                "root_domain" -> ServerSelectDialog.showServerDialog(requireActivity())
                "send_report" -> requireActivity().apply { setResult(8) }.finish()
                "blocked_accounts" -> openCommenters(MelraRelViewModel.blockedMode)
                "banned_accounts" -> openCommenters(MelraRelViewModel.bannedMode)
                else -> return false
            }
            return true
        }

        private fun openCommenters(mode: String) {
            startActivity(Intent(requireContext(), MelraRelActivity::class.java).putExtra(MelraRelViewModel.modeKey, mode))
        }
    }
}
