/*
 * Host activity for settings screens: it installs the toolbar layout as the action bar, shows an
 * up arrow whose click goes through onBackPressed, and applies edge insets to the content root.
 */
package app.resources

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.menu2.YoActivity
import insets.EdgeInsetsHelper
import yo.lib.mp.model.YoModel
import yo.app.R

abstract class SettingsActivityBase : YoActivity(YoModel.buildAsyncAccess(), R.id.fragment_container) {

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.settings_host_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(this, it) }
        // checkNotNull throws if setSupportActionBar left no action bar.
        checkNotNull(this.supportActionBar).setDisplayHomeAsUpEnabled(true)
        EdgeInsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    companion object {
        private fun onNavigationClick(c: SettingsActivityBase, view: View) {
            c.onBackPressed()
        }
    }
}
