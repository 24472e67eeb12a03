/*
 * Lays out a fixed pattern of lit windows for a building and keeps their colours tied to the
 * landscape context. onAttach creates one LightsSprite and adds it to the container. Six layout
 * methods then push rectangles into its sheet, and build() is called once after the last of them.
 * After that, only settings change: the weather and context sources, the ground and snow tints on
 * the building, and a colour transform for the lights. Playback follows the screen's active flag.
 */
package city.scene

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.color.ColorVectors
import ui.palette.ColorPalette
import ui.palette.LightsSprite
import ui.palette.SpriteSheet
import app.thunder.LandscapeContext
import kotlin.math.ceil

/**
 * Draws the building's window lights into one LightsSprite sheet. Each count increment marks
 * one light, and the one or two rectangles added right after it share its color.
 */
class OzerkiLightsLandscape : BaseScreen("ozerki_mc") {
    private lateinit var lights: LightsSprite
    private lateinit var sheet: SpriteSheet

    init {
        setOwnZ(1000f)
    }

    private fun addSmallLamps() {
        val meter = getScaleFactor()
        val W = meter * 21.6f
        val H = meter * 2.6f
        // Each row steps by the height plus the gap. At scale factor 1, the nine strips start at y
        // 59.5, 68.3 and so on, and the last starts at 129.9.
        val Y_OFFSET = 6.200001f * meter

        val startX = 1.5f * meter
        var startY = 59.5f * meter

        for (i in 0..8) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, startX, startY, W, H)
            startY += H + Y_OFFSET
        }
    }

    private fun addMediumLamps() {
        val meter = getScaleFactor()
        val W = meter * 70f
        val H = meter * 2.7f
        // At scale factor 1, the three wide strips sit at y 12, 21.2 and 30.4.
        val Y_OFFSET = 6.500001f * meter

        val startX = 119f * meter
        var startY = 12 * meter

        for (i in 0..2) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, startX, startY, W, H)
            startY += H + Y_OFFSET
        }
    }

    private fun addPairedLampsLow() {
        val meter = getScaleFactor()
        val W = 4.5f * meter
        val H = 2.5f * meter
        val X_OFFSET = 1f * meter
        val Y_OFFSET = 2.4f * meter

        val startX0 = 308.9f * meter
        var startY = 90f * meter

        val W2 = ceil(W) // sizes rounded up
        val H2 = ceil(H)
        // Each row holds two lights of two rectangles each. At scale factor 1, the rectangles
        // start at x 308.9, 314.4, 319.9 and 325.4 and measure 5 by 3 after rounding. Twelve rows
        // give 24 lights and 48 rectangles.
        for (u in 0..11) {
            var startX = startX0
            for (i in 0..1) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, startX, startY, W2, H2)
                // The cursor advances by the unrounded width, so rounding does not add up along
                // the row.
                startX += W + X_OFFSET
                sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
            }
            startY += H + Y_OFFSET
        }
    }

    private fun addTripleLampsMid() {
        val meter = getScaleFactor()
        val W = 4.5f * meter
        val H = 2.7f * meter
        val X_OFFSET = 1f * meter
        val Y_OFFSET = 2.1f * meter

        val startX0 = 453.95f * meter
        var startY = 90.5f * meter

        val W2 = ceil(W) // sizes rounded up
        val H2 = ceil(H)
        // Eight rows of three two-rectangle lights start at x 453.95, giving 24 lights and 48
        // rectangles.
        for (u in 0..7) {
            var startX = startX0
            for (i in 0..2) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
                sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
            }
            startY += H + Y_OFFSET
        }
    }

    private fun addLampGridUpper() {
        val meter = getScaleFactor()
        val W = 4.5f * meter
        val H = 2.7f * meter
        val X_OFFSET = 1f * meter
        val Y_OFFSET = 2.1f * meter

        val startX0 = 496f * meter
        var startY = 36.6f * meter

        val W2 = ceil(W) // sizes rounded up
        val H2 = ceil(H)
        for (u in 0..18) {
            var startX = startX0
            for (i in 0..2) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
                // The third light in each row gets one rectangle instead of two. At scale factor 1
                // a row therefore has rectangles at x 496, 501.5, 507, 512.5 and 518. Nineteen
                // rows give 57 lights and 95 rectangles.
                if (i != 2)
                    sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
            }
            startY += H + Y_OFFSET
        }
    }

    private fun addLampGridLower() {
        val meter = getScaleFactor()
        val W = 4.5f * meter
        val H = 2.7f * meter
        val X_OFFSET = 1f * meter
        val Y_OFFSET = 2.1f * meter

        val startX0 = 767.3f * meter
        var startY = 116.6f * meter

        val W2 = ceil(W) // sizes rounded up
        val H2 = ceil(H)
        for (u in 0..9) {
            var startX = startX0
            for (i in 0..5) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
                // This follows the same pattern with six lights per row, where only the last is
                // single. That makes 11 rectangles per row, and 60 lights and 110 rectangles over
                // ten rows.
                if (i != 5)
                    sheet.addLight(color, startX, startY, W2, H2)
                startX += W + X_OFFSET
            }
            startY += H + Y_OFFSET
        }
    }

    private fun refreshLightSettings() {
        // This runs on attach and on every full change, and takes both sources from the current
        // context each time.
        lights.setWeatherSource(context.weather)
        lights.setContextSource(context)
        loadLightColorTransform()
    }

    private fun loadLightColorTransform() {
        // Snow is tinted only when a body_mc child exists. Without body_mc, the whole container
        // takes the ground colour.
        val body = getContainer().getChildByNameOrNull("body_mc")
        if (body != null) {
            getContainer().getChildByNameOrNull("snow_mc")?.let {
                applyColor(it, 1000f, "snow")
            }
        }
        val buildingMc = body ?: getContainer()
        applyGroundColor(buildingMc, 1000f)
        // A fresh vector is filled by computeColorTransform at distance 1000, the same distance
        // used for the ground tint and setOwnZ.
        val t = ColorVectors.createVector()
        context.computeColorTransform(t, 1000f, "light")
        lights.setColorTransform(t)
    }

    override fun onDetached() {
        getContainer().removeChild(lights)
        lights.dispose()
    }

    /**
     * A full change reapplies weather, season and colors. A light change only recolors.
     */
    override fun onDelta(delta: ContextDelta) {
        if (delta.all) {
            refreshLightSettings()
        } else if (delta.light) {
            loadLightColorTransform()
        }
    }

    override fun onActiveChanged(active: Boolean) {
        // isPlay follows the active flag directly; this screen keeps no timer of its own.
        lights.isPlay = active
    }

    override fun onAttach() {
        lights = LightsSprite(314)
        sheet = lights.layout
        lights.name = "Ozerki"
        getContainer().addChild(lights)

        addSmallLamps()
        addMediumLamps()
        addPairedLampsLow()
        addTripleLampsMid()
        addLampGridUpper()
        addLampGridLower()

        // build() runs only after every layout method. Together those methods add 177 to
        // sheet.count and 313 rectangles.
        sheet.build()
        sheet.name = lights.name
        // Settings are applied last, once the sprite is in the container and its sheet is built.
        refreshLightSettings()
    }

    companion object
}
