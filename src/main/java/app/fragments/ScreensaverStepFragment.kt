package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.core.options.AppOptions

@SuppressLint("NewApi")
class ScreensaverStepFragment : TvGuidedStepFragment() {
    override fun Z(action: GuidedAction) {
        // Action 0 is "On", so choosing it stores true as the disabled setting.
        val id = action.id.toInt() == 0
        AppOptions.instance.setScreensaverDisabled(id)
        super.Z(action)
    }

    override fun addActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // "On" is checked when the screensaver is currently disabled.
        val enabled = AppOptions.instance.isScreensaverDisabled()
        actions.add(GuidedAction.Builder().id(0).e(Localizer.translate("On")).b(1).build().apply {
            K(enabled)
        })
        actions.add(GuidedAction.Builder().id(1).e(Localizer.translate("Off")).b(1).build().apply {
            K(!enabled)
        })
    }

    override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Localizer.translate("Disable screensaver"), null, null, null)
    }

    override fun isToggleSupported(): Boolean {
        return false
    }
}
