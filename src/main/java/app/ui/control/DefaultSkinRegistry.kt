/*
 * Supplies the default skins. Construction reads the screen density, registers initializers for
 * the RsButton and NanoMonitor skin names, and sets the small and medium font sizes from
 * device-class flags. It also builds one nine-slice background from the stage root's round-rect
 * region. Each initializer casts the control and applies the shared padding and sizing from
 * styleButton. It then wraps the shared background in a fresh HighlightWidget named skin and
 * installs that widget as the default skin.
 */
package app.ui.control

import config.FeatureFlags
import app.actor.FontStyle
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import app.graphics.slice.NineSlice
import app.track.NineSliceBox
import kotlin.math.roundToInt

class DefaultSkinRegistry(uiManager: ControlManager) : ControlSkinRegistry() {
    private val background: NineSlice
    private var scale = 1f

    /**
     * scale must be set first, because the font sizes and the background padding below all
     * multiply by it. Construction throws if the root has no round-rect region.
     */
    init {
        scale = uiManager.density
        addInitializer(RsButtonInitializer(), "RsButton")
        addInitializer(NanoMonitorInitializer(), "NanoMonitor")
        this.smallFontStyle = FontStyle(FontFamily.defaultFamily(), getIconHeight())
        this.mediumFontStyle =
            FontStyle(FontFamily.defaultFamily(), getIconWidth())
        val skinAtlas = Stage.current.requireRoot
        val textureRegion = skinAtlas.getRegion("round-rect") ?: throw IllegalStateException("Required value was null.")
        // Padding grows with density; at density 2 the values are 32, 32, 28 and 28.
        val padding = Rectangle(16 * scale, 16 * scale, 14 * scale, 14 * scale)
        background = NineSlice(textureRegion, padding)
    }

    /**
     * Used as the medium font size. At density 2 it returns 42 on tablets or large screens and 36
     * otherwise.
     */
    private fun getIconWidth(): Int {
        if (FeatureFlags.isTablet || FeatureFlags.isLargeScreen) {
            return (21 * scale).roundToInt()
        }
        return (18 * scale).roundToInt()
    }

    /**
     * Used as the small font size. At density 1.5 it returns 23 on phones (22.5 rounded) and 26
     * elsewhere (25.5 rounded).
     */
    private fun getIconHeight(): Int {
        return if (FeatureFlags.isPhone) {
            (15 * scale).roundToInt()
        } else {
            (17 * scale).roundToInt()
        }
    }

    override fun buildSkins() {
    }

    /**
     * Shared by both initializers, and every size scales with density; at density 2 the minimum
     * size is 84 by 84, with 16 px side padding.
     */
    private fun styleButton(button: RsButton) {
        button.setPaddingTop(4 * scale)
        button.setPaddingBottom(4 * scale)
        button.setPaddingLeft(8 * scale)
        button.setPaddingRight(8 * scale)
        button.setLabelGap(6 * scale)
        button.setMinWidth(42 * scale)
        button.setMinHeight(42 * scale)
        button.fontStyle = mediumFontStyle

        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    /**
     * Each call builds a new NineSliceBox and HighlightWidget, so buttons share only the
     * NineSlice, not their skin widgets.
     */
    private open inner class RsButtonInitializer : Initializer() {
        public override fun initControl(control: RsControl) {
            val button = control as RsButton
            button.fontStyle = smallFontStyle
            styleButton(button)
            val skinBox = NineSliceBox(background)
            val skinWidget = HighlightWidget(skinBox)
            skinWidget.name = "skin"
            skinWidget.setNormalColorOverride(4748965)
            skinWidget.setNormalAlphaOverride(0.8f)
            skinWidget.setPressedAlphaOverride(0.4f)
            button.setDefaultSkin(skinWidget)
        }
    }

    private inner class NanoMonitorInitializer : Initializer() {
        public override fun initControl(control: RsControl) {
            val monitor = control as NanoMonitor
            styleButton(monitor)
            val skinBox = NineSliceBox(background)
            val skinWidget = HighlightWidget(skinBox)
            skinWidget.name = "skin"
            skinWidget.setNormalColorOverride(4748965)
            skinWidget.setNormalAlphaOverride(0.8f)
            monitor.setDefaultSkin(skinWidget)
            // Assigned after styleButton, so the monitor keeps the small font instead of the
            // medium one that styleButton sets.
            monitor.fontStyle = smallFontStyle
        }
    }
}
