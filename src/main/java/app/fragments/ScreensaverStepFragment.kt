/*
 * Leanback guided step offering On and Off for the option stored by setScreensaverDisabled. Both
 * actions share check set 1, so they act as one radio group. A click writes the option, then the
 * base class handles the click.
 */
package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.core.options.AppOptions

@SuppressLint("NewApi")
class ScreensaverStepFragment : TvGuidedStepFragment() {
    override fun onGuidedActionClicked(action: GuidedAction) {
        // Id 0 (On) stores true and id 1 (Off) stores false.
        val id = action.id.toInt() == 0
        AppOptions.instance.setScreensaverDisabled(id)
        super.onGuidedActionClicked(action)
    }

    override fun addActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Holds isScreensaverDisabled, so On starts checked when the screensaver is disabled.
        val enabled = AppOptions.instance.isScreensaverDisabled()
        actions.add(GuidedAction.Builder().id(0).title(Localizer.translate("On")).checkSetId(1).build().apply {
            isChecked = enabled
        })
        actions.add(GuidedAction.Builder().id(1).title(Localizer.translate("Off")).checkSetId(1).build().apply {
            isChecked = !enabled
        })
    }

    override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Localizer.translate("Disable screensaver"), null, null, null)
    }

    override fun isToggleSupported(): Boolean {
        return false
    }
}
