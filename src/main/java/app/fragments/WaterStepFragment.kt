package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.core.options.AppOptions

@SuppressLint("NewApi")
class WaterStepFragment : TvGuidedStepFragment() {
    override fun Z(action: GuidedAction) {
        // Action 0 is "On" and enables water; any other action disables it.
        val id = action.id.toInt() == 0
        AppOptions.instance.setWaterEnabled(id)
        super.Z(action)
    }

    override fun addActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Exactly one of the two actions is checked, matching the stored option.
        val enabled = AppOptions.instance.isWaterEnabled()
        actions.add(GuidedAction.Builder().id(0).e(Localizer.translate("On")).b(1).build().apply {
            K(enabled)
        })
        actions.add(GuidedAction.Builder().id(1).e(Localizer.translate("Off")).b(1).build().apply {
            K(!enabled)
        })
    }

    override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Localizer.translate("Water"), null, null, null)
    }

    override fun isToggleSupported(): Boolean {
        return false
    }
}
