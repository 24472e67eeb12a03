/*
 * Onboarding screen that explains why location access is needed. It inflates the explanation
 * layout, fills its texts through Localizer and wires the button to the onboarding flow's next
 * step. The image is shown in portrait or on screens not flagged as small, and this is rechecked
 * on every configuration change. The background-location note appears only below Android 11, with
 * an extra ads sentence for free-license users.
 */
package location.onboarding

import i18n.Localizer
import config.FeatureFlags
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.menu2.YoFragment
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Explains to the user why the app asks for location access.
 */
class LocationPermissionFragment() : YoFragment() {
    init {
        logTag = "ExplanationFragment"
    }

    private fun updateImageVisibility(view: View) {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Only landscape orientation on a small screen hides the image.
        view.findViewById<ImageView>(R.id.image).visibility =
            if (portrait || !FeatureFlags.isSmallScreen()) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateImageVisibility(requireView())
    }

    override val isRetainable get() = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = Localizer.translate("Next")
        // The host must be MainActivity and must have an onboarding object. Otherwise the cast or
        // checkNotNull throws while the view is being built.
        val onboarding = checkNotNull((activity as MainActivity).getOnboarding())
        button.setOnClickListener { onboarding.onExplanationNext() }
        val topText = view.findViewById<TextView>(R.id.top_text)
        topText.text = Localizer.translate("Allow YoWindow to access your location")
        view.findViewById<TextView>(R.id.bottom_text).text = Localizer.translate("Get accurate weather forecast right for your location.")
        val backgroundInfo = view.findViewById<TextView>(R.id.background_info)

        // hidden on android 11 and later
        backgroundInfo.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) View.GONE else View.VISIBLE

        var text = Localizer.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // Users on a free license also see that the location data supports ads.
        if (YoModel.licenseManager.isFree) {
            text += " " + Localizer.translate("This data is also used to support ads.")
        }
        backgroundInfo.text = text
        updateImageVisibility(view)
        return view
    }
}
