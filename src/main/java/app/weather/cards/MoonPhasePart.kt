/*
 * Shows the moon phase as a localized percentage next to an arrow whose direction depends on
 * whether the moon is above the horizon. onAttach builds the container, label and arrow once,
 * behind a flag, so a later attach reuses the same views. Because attach calls onAttach before
 * getView, the lateinit container is ready when it is parented. update() sets the text and the
 * arrow angle, then reapplies the inspector's colors.
 */
package app.weather.cards

import text.LabelFactory
import text.TextField
import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import app.indicators.RotatingImage
import app.time.MathUtils
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer

class MoonPhasePart() : InspectorPart() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var arrow: RotatingImage
    private lateinit var txt: TextField

    private fun applyColors() {
        container.setColorLight(inspector.multColor)
        container.alpha = inspector.alpha
    }

    override fun onAttach() {
        if (initialized) return
        initialized = true
        val layout = HorizontalLayout()
        layout.setAlign(2)
        container = LayoutContainer(layout)
        container.name = "moonPhase"
        txt = LabelFactory.createLabel(inspector.fontStyle)
        txt.align = 0
        container.addChild(txt)
        val textures = LandscapeStage.getInstance().requireRoot
        val texture = textures.getBitmapOrThrow("arrow1")
        texture.setSizeMode(2)
        arrow = RotatingImage(texture)
        container.addChild(arrow)
    }

    override fun onDetach() {}

    override fun getView(): DisplayObject {
        return container
    }

    override fun onColorsChanged() {
        applyColors()
    }

    override fun update() {
        // The phase is scaled by 100, so a phase of 0.25 passes 25 to formatPercent before the "%"
        // is appended.
        val textContent = Localizer.localize("Moon Phase") + " " + MathUtils.formatPercent(inspector.momentModel.astro.state.phase.toFloat() * 100F) + "%"
        txt.setText(textContent)
        val ms = inspector.momentModel.astro.state
        // The angle is given in degrees and converted to radians. A positive elevation gives -155°
        // (about -2.71), and zero or below gives -25° (about -0.44).
        val arrowAngle = ((if (ms.moon.elevation > 0) -155F else -25F) * Math.PI / 180F).toFloat()
        arrow.setRotationAdjusted(arrowAngle)
        container.scheduleUpdate()
        applyColors()
    }
}
