/*
 * Shows the name of the location found by IP lookup and asks whether it is the user's location,
 * with Yes on the right button and No on the left. Both buttons forward to the onboarding
 * controller taken from MainActivity, which then decides what happens next. Building the view
 * requires a MainActivity host, an active onboarding controller and a known ipLocationInfo; if any
 * is missing, an exception is thrown.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.location.LocationRepository
import app.menu2.YoFragment
import i18n.Localizer
import yo.activity.MainActivity
import yo.app.R

class ConfirmationFragment : YoFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    private fun onOkClick(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationOk()
    }

    private fun onNoClick(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationNo()
    }

    /**
     * Reports itself as not retainable, so it does not keep its state like a retainable fragment
     * would.
     */
    override val isRetainable: Boolean get() {
        return false
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(
            R.layout.ip_location_confirmation_fragment,
            container,
            false);

        val activity = activity as MainActivity
        val controller = checkNotNull(activity.getOnboarding())

        var button = rootView.findViewById<Button>(R.id.right_button)
        // Only the Yes button is marked activated.
        button.setActivated(true);
        button.setText(Localizer.get("Yes"))
        button.setOnClickListener { onOkClick(controller, it) }

        button = rootView.findViewById(R.id.left_button)
        button.setText(Localizer.get("No"))
        button.setOnClickListener { onNoClick(controller, it) }

        // The controller shows this fragment only once ipLocationInfo is set, so a null value here
        // ends in a NullPointerException.
        val ipLocationInfo = controller.ipLocationInfo
            ?: throw NullPointerException("ipLocationInfo is null")
        rootView.findViewById<TextView>(R.id.top_text).setText(
            LocationRepository.requireById(ipLocationInfo.id).getName()
        );
        rootView.findViewById<TextView>(R.id.bottom_text).setText(
            Localizer.get("Is this your location?")
        );

        return rootView;
    }
}
