/*
 * Shows the debug settings screen: its only fragment inflates R.xml.debug_settings and takes a
 * DebugMenu view model, scoped to that fragment, as its model.
 */
package yo.host.ui.options

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.menu.DebugMenu
import app.menu.SettingsPage
import app.resources.SettingsActivityBase
import app.resources.SettingsListFragment
import yo.app.R

/**
 * The "Debug" screen that SettingsActivity opens: the switches of DebugMenu.
 */
class DebugSettingsActivity : SettingsActivityBase() {
    override fun createInitialFragment(savedInstanceState: Bundle?): Fragment = DebugFragment()

    class DebugFragment : SettingsListFragment(R.xml.debug_settings) {
        // Scoped to the fragment, so the model lives as long as the fragment does.
        override fun buildModel(): SettingsPage = ViewModelProvider(this)[DebugMenu::class.java]
    }
}
