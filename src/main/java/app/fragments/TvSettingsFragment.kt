/*
 * Builds the root step of TV settings. Each entry of steps becomes an action whose id is its index
 * and whose title is localised. A click looks the entry back up by that id and adds a new fragment
 * of that step through the parent fragment manager.
 */
package app.fragments

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.app.R

/**
 * The TV settings screen's root step (TvSettingsActivity): one action for each TV step, under the
 * title that step gives its own guidance; choosing one opens that step.
 */
class TvSettingsFragment : TvGuidedStepFragment() {
    /**
     * The list order sets the action ids: "Water" is id 0 and "Weather forecast" is id 5. Each
     * factory makes a new fragment on every click.
     */
    private val steps: List<Pair<String, () -> TvGuidedStepFragment>> = listOf(
        "Water" to ::WaterStepFragment,
        "Disable screensaver" to ::ScreensaverStepFragment,
        "Daydream" to ::DaydreamGuidanceFragment,
        "About" to ::AboutGuidanceFragment,
        "Current weather" to ::CurrentWeatherFragment,
        "Weather forecast" to ::ForecastSourcesFragment,
    )

    override fun addActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        steps.forEachIndexed { index, (title, _) ->
            actions.add(GuidedAction.Builder(requireContext()).id(index.toLong()).title(Localizer.get(title)).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // The action id indexes steps directly, so the ids given in addActions must stay equal to
        // the list indices.
        GuidedStepSupportFragment.add(parentFragmentManager, steps[action.id.toInt()].second())
    }

    override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The guidance shows the app name and the settings icon, with no description and no
        // breadcrumb.
        return GuidanceStylist.Guidance(getString(R.string.app_name), null, null,
            ContextCompat.getDrawable(requireActivity(), R.drawable.ic_settings_white_24dp))
    }

    override fun isToggleSupported(): Boolean = false
}
