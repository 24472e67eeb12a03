package yo.host.ui.options

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.menu.AdvancedSettingsPage
import app.menu.SettingsPage
import app.navigation.ServerSelectDialog
import app.resources.SettingsActivityBase
import app.resources.SettingsListFragment
import yo.app.R

/**
 * The "Advanced" screen that SettingsActivity opens: the rows of AdvancedSettingsPage.
 */
class AdvancedActivity : SettingsActivityBase() {
    override fun createInitialFragment(savedInstanceState: Bundle?): Fragment = AdvancedFragment()

    class AdvancedFragment : SettingsListFragment(R.xml.advanced_settings) {
        override fun buildModel(): SettingsPage = ViewModelProvider(this)[AdvancedSettingsPage::class.java]

        /**
         * The report needs the main window (its ErrorReporter), so the screen closes with 8, which
         * SettingsActivity hands on to the main screen. The blocked-accounts rows open
         * comments.MelraRelActivity, still pending with the comments server API (README).
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (preference.key) {
                "root_domain" -> ServerSelectDialog.showServerDialog(requireActivity())
                "send_report" -> requireActivity().apply { setResult(8) }.finish()
                else -> return false
            }
            return true
        }
    }
}
