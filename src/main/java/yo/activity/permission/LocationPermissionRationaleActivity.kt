/*
 * Explains why the app asks for location access, based on the permission group name passed in the
 * launching intent. initHost sets up the toolbar with up navigation, then fills a title and
 * subtitle only when that group is the location group. Any other group clears both texts and hides
 * their views, and a missing extra leaves the views as the layout defines them.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.android.ext.setVisibleOrGone
import app.menu2.YoActivity
import i18n.Localizer
import yo.app.R as AppResources
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : YoActivity(YoModel.buildAsyncAccess()) {

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(AppResources.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(AppResources.id.toolbar)
        setSupportActionBar(toolbar)
        // The toolbar arrow behaves the same as a back press.
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(view)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Localizer.translate("YoWindow")
        val permissionGroupName = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME)
        if (permissionGroupName == null) return
        showRationale(permissionGroupName)
    }

    private fun onNavigationClick(v: View) {
        handleBackPress()
    }

    private fun getTitleView(): TextView {
        return findViewById(AppResources.id.text1)
    }

    private fun getSubtitleView(): TextView {
        return findViewById(AppResources.id.text2)
    }

    private fun showRationale(groupName: String) {
        // Both start null, so a group other than location clears any text and hides both views.
        var title: CharSequence? = null
        var subtitle: CharSequence? = null
        if (groupName == Manifest.permission_group.LOCATION) {
            title = Localizer.translate("Get accurate weather forecast right for your location.")
            subtitle = Localizer.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        }
        getTitleView().text = title
        getSubtitleView().text = subtitle
        // Visibility follows content: a view with no text is removed from the layout rather than
        // left as an empty gap.
        getTitleView().setVisibleOrGone(!title.isNullOrEmpty())
        getSubtitleView().setVisibleOrGone(!subtitle.isNullOrEmpty())
    }

}
