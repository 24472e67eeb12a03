package yo.host.ui.options

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.menu.AdvancedSettingsPage
import app.menu.SettingsPage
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
    }
}
