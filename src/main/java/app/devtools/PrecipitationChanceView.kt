/*
 * Builds a non-interactive row of two transparent buttons, a localized precipitation label and a
 * percentage, and keeps its visibility in step with the session's weather. The constructor builds
 * the row and subscribes to the session's change signal. Every change and every refresh call
 * reruns updateState, which settles visibility first and writes the texts only when the row is
 * shown. The subscription is removed only in stopListening.
 */
package app.devtools

import config.FeatureFlags
import app.actor.FontStyle
import app.geometry3.HorizontalLayout
import i18n.Localizer
import format.NumberFormatter
import app.util.AdsState
import rs.core.event.BaseEvent
import rs.core.event.ChangeListener
import app.ui.control.RsButton
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer

class PrecipitationChanceView(private val screen: LandscapeHud) {

    private val changeListener = object : ChangeListener<BaseEvent> {
        override fun onEvent(value: BaseEvent) {
            updateState()
        }
    }
    private val chanceLabel: RsButton
    private val valueLabel: RsButton
    private val container: SkinnedContainer

    init {
        val stage = screen.requireStage()
        val hud = stage.buffers
        val dpi = hud.screenDpi
        val skins = hud.requireRootControl

        val valueRow = LayoutContainer(HorizontalLayout())
        chanceLabel = RsButton().apply {
            name = "RsButtonTransparent"
        }
        chanceLabel.isInteractive = false
        chanceLabel.initialize()
        chanceLabel.setStartPadding(0f)
        // Tablets keep the small font and other devices get the medium one; the value label reuses
        // the same style.
        var labelStyle: FontStyle = skins.smallFontStyle
        if (!FeatureFlags.isTablet) labelStyle = skins.mediumFontStyle
        chanceLabel.ensureLabel().setFontStyle(labelStyle)
        valueRow.addChild(chanceLabel)

        valueLabel = RsButton().apply {
            name = "RsButtonTransparent"
            initialize()
            setStartPadding(0f)
            setMinWidth(0f)
        }
        valueLabel.ensureLabel().setFontStyle(labelStyle)
        valueRow.addChild(valueLabel)

        container = SkinnedContainer(valueRow).apply {
            name = "precipitationChance"
            isInteractive = false
            inputEnabled = false
            isVisible = false
            val horizontalInset = 4f * dpi
            paddingLeft = horizontalInset
            paddingRight = horizontalInset
        }

        // The subscription lasts until stopListening removes it.
        screen.view.momentSession.session.onChange.add(changeListener)
        container.isVisible = false
        updateState()
    }

    fun getContainer(): SkinnedContainer = container

    fun refresh() {
        updateState()
    }

    fun stopListening() {
        screen.view.momentSession.session.onChange.remove(changeListener)
    }

    private fun updateState() {
        val view = screen.view
        val data = view.momentSession.session.weather.sky.precipitation
        // NaN means there is nothing to show: when it is not precipitating, the probability is
        // ignored.
        val chance = if (data.isPrecipitating()) data.probability else Float.NaN
        val weatherAvailable = !chance.isNaN()
        // Shown only with a chance to report, ads not paused, no reward granted, no pending live
        // transition and a native window count of zero; if any check fails, the row is hidden.
        val canShow = weatherAvailable &&
            !AdsState.adsPaused &&
            !AdsState.rewardGranted &&
            !view.momentSession.momentController.isLiveTransitionPending &&
            screen.window.getNativeWindowCounter() == 0

        // Validation is scheduled only when visibility actually flips, so repeated updates with
        // the same outcome cause no relayout.
        if (container.isVisible != canShow) {
            container.isVisible = canShow
            screen.scheduleValidation()
        }
        if (!canShow) {
            return
        }

        // A mixed snow-and-rain mode gets the rain label, and any other mode falls back to the
        // generic text.
        val label = when (data.mode) {
            "rain" -> Localizer.translate("Rain chance")
            "snow" -> Localizer.translate("Snow chance")
            "snowAndRain" -> Localizer.translate("Rain chance")
            else -> Localizer.translate("Precipitation chance")
        }
        chanceLabel.setLabelText(label)

        // Probability is treated as a fraction: 0.35 is formatted as 35 and followed by a percent
        // sign.
        val percent = NumberFormatter.format(chance * 100) + "%"
        valueLabel.setLabelText(percent)
    }
}
