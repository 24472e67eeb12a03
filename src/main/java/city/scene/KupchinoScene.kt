/*
 * Builds a layer of lit windows. On attach it creates one LightsSprite and fills its sprite sheet
 * through twenty placement routines, then builds the sheet and binds the colors to the landscape
 * context. Each routine multiplies fixed coordinates by getScaleFactor(), picks one accent color
 * for each cell or pair of cells, and calls addLight row by row. Later, context deltas and
 * activity changes act on that same sprite. Detach removes and disposes it, so onAttach must run
 * before any other callback reads the lateinit fields.
 */
package city.scene

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import app.color.ColorVectors
import ui.palette.ColorPalette
import ui.palette.LightsSprite
import ui.palette.SpriteSheet

/**
 * Scene for the "kupchino_mc" landscape part. Fills one lights sprite sheet
 * with rows and grids of small lit rectangles and keeps their colors in
 * sync with the landscape context.
 */
class KupchinoScene : BaseScreen("kupchino_mc") {

    /**
     * The same 1500f depth value is passed to applyColor, applyGroundColor and
     * computeColorTransform in updateLightLayout.
     */
    init {
        setOwnZ(1500f)
    }

    companion object
    /**
     * Both fields are assigned only in onAttach. Reading either one earlier, for example in
     * onDetached or onActiveChanged, throws UninitializedPropertyAccessException.
     */
    private lateinit var sheet: SpriteSheet
    private lateinit var lights: LightsSprite

    /**
     * Every placement routine must run before sheet.build(), and updateLights runs only after the
     * sprite is in the container and the sheet is built. Together the routines add 1476 to count
     * and make 2685 addLight calls.
     */
    override fun onAttach() {
        // This local shadows the field until the assignment below stores it, so the routines that
        // follow can use this.lights.
        val lights = LightsSprite(2731)
        lights.name = "Kupchino"
        getContainer().addChild(lights)
        sheet = lights.layout
        sheet.name = lights.name
        this.lights = lights

        addColumnSprites()
        addSmallColumn()
        addTripleRowsA()
        addTripleRowsB()
        addSpriteRowsA()
        addSpriteRowsB()
        addSingleColumn()
        addTripleGridA()
        addGridBlockG()
        addGridBlockA()
        addGridBlockB()
        addGridBlockC()
        addGridBlockD()
        addGridBlockE()
        addGridBlockF()
        addPairedSprites()
        addTallSprites()
        addWideSprites()
        addPairedSpritesB()
        addStripSprites()
        sheet.build()

        updateLights()
    }

    /**
     * The sprite is taken out of the container before dispose() is called. The fields are not
     * cleared, so a later onAttach replaces them.
     */
    override fun onDetached() {
        getContainer().removeChild(lights)
        lights.dispose()
    }

    /**
     * A full delta takes priority. updateLights already ends in updateLightLayout, and the else
     * branch keeps that from running twice.
     */
    override fun onDelta(delta: ContextDelta) {
        if (delta.all) updateLights()
        else if (delta.light) updateLightLayout()
    }

    /**
     * Playback of the sprite follows the scene's active flag directly.
     */
    override fun onActiveChanged(active: Boolean) {
        lights.isPlay = active
    }

    /**
     * One full-width bar per row, each with its own color. With scale 1 the bars are 22 wide and
     * 1.35 tall, start at x = -10, y = 23, and step 1.35 + 3.1999989 ≈ 4.55 down, so the twentieth
     * bar sits near y = 109.45.
     */
    private fun addColumnSprites() {
        val pme = getScaleFactor()
        var y = pme * 23
        val h = 1.35f * pme.toFloat()
        val gap = 3.1999989f * pme.toFloat()
        val x = -pme * 10
        val w = 22 * pme.toFloat()
        for (i in 0 until 20) {
            val color = ColorPalette.pickAccentColor()
            // count goes up once per picked color, not once per addLight call. In the paired
            // loops below one color feeds two sprites, so count ends up below the sprite total.
            sheet.count++
            sheet.addLight(color, x, y, w, h)
            y += h + gap
        }
    }

    /**
     * Same scheme as addColumnSprites: eight bars at x = 111 starting at y = 2.5, each 18.75 wide,
     * stepping about 4.55 at scale 1.
     */
    private fun addSmallColumn() {
        val pme = getScaleFactor()
        var y = pme * 2.5f
        val h = 1.35f * pme.toFloat()
        val gap = 3.2000003f * pme.toFloat()
        val x = pme * 111
        val w = 18.75f * pme.toFloat()
        for (i in 0 until 8) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, x, y, w, h)
            y += h + gap
        }
    }

    /**
     * Each inner step lays down a pair of cells that share one color, then advances x by two cell
     * pitches. With scale 1, w + gap = 4.5, so the cells land at 308.9, 313.4, 317.9, 322.4 and
     * 326.9. The i != 2 test drops the sixth cell, which leaves five cells in each of 21 rows, 4.1
     * apart.
     */
    private fun addTripleRowsA() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 2f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 35.899998f * pme.toFloat()
        for (r in 0 until 21) {
            var x = 308.9f * pme.toFloat()
            for (i in 0 until 3) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, w, h)
                if (i != 2) sheet.addLight(color, x + w + gap, y, w, h)
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Sizes are rounded up with ceil, but positions use the unrounded w. At scale 1 a cell is 4
     * wide while the next one starts 4.5 later, leaving a 0.5 gap. Heights become 2 on a 3.6 row
     * pitch.
     */
    private fun addTripleRowsB() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 76.65f * pme.toFloat()
        for (r in 0 until 12) {
            var x = 458.05f * pme.toFloat()
            for (i in 0 until 3) {
                sheet.count++
                val color = ColorPalette.pickAccentColor()
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                if (i != 2) sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * No cell is skipped here, so each of the 5 rows gets 12 cells in 6 color pairs. Only the
     * height is rounded up; the width stays 3.5 × scale.
     */
    private fun addSpriteRowsA() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 131.85f * pme.toFloat()
        for (r in 0 until 5) {
            var x = 774.1f * pme.toFloat()
            for (i in 0 until 6) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, w, ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, w, ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * With the right cell of the second pair skipped, each of the 18 rows holds three cells: a
     * colored pair and a single cell.
     */
    private fun addSpriteRowsB() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 123.5f * pme.toFloat()
        for (r in 0 until 18) {
            var x = 951.4f * pme.toFloat()
            for (i in 0 until 2) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, w, ceil(h).toFloat())
                if (i != 1) sheet.addLight(color, x + w + gap, y, w, ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * x does not change inside the loop, so this builds one column of 21 rows with two cells each.
     * Its rows start at the same y as addTripleGridA.
     */
    private fun addSingleColumn() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 114.55f * pme.toFloat()
        for (i in 0 until 21) {
            val x = pme * 965.6f
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
            sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
            y += h + rowGap
        }
    }

    /**
     * Three full pairs per row. With scale 1 a row runs from 975.9 to 975.9 + 3 × 9 = 1002.9.
     */
    private fun addTripleGridA() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 114.55f * pme.toFloat()
        for (r in 0 until 10) {
            var x = 975.9f * pme.toFloat()
            for (i in 0 until 3) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Nine full pairs per row across 16 rows. With scale 1 a row covers 975.8 to 975.8 + 9 × 9 =
     * 1056.8, just left of where addGridBlockA begins at 1058.95.
     */
    private fun addGridBlockG() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 152f * pme.toFloat()
        for (r in 0 until 16) {
            var x = 975.8f * pme.toFloat()
            for (i in 0 until 9) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Same grid as addGridBlockG, but the last pair loses its right cell, so each row holds 17
     * cells.
     */
    private fun addGridBlockA() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 152f * pme.toFloat()
        for (r in 0 until 16) {
            var x = 1058.95f * pme.toFloat()
            for (i in 0 until 9) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                if (i != 8) sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Each of the 35 rows has two halves. The first half is five full-size pairs that end at 1003
     * + 5 × 9 = 1048 with scale 1.
     */
    private fun addGridBlockB() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 24.55f * pme.toFloat()
        for (r in 0 until 35) {
            var x = 1003f * pme.toFloat()
            for (i in 0 until 5) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            // The extra gap separates the two halves, so the second half starts at 1049 with scale
            // 1.
            x += gap
            // Second half of the row uses cells and gaps scaled to 2/5
            for (i in 0 until 5) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(2.0f * w / 5).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + 2.0f * w / 5 + 2f * gap / 5, y, ceil(2.0f * w / 5).toFloat(), ceil(h).toFloat())
                x += (2.0f * w / 5 + 2.0f * gap / 5) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Four full pairs in each of 15 rows. With scale 1 a row spans 1136.95 to 1172.95.
     */
    private fun addGridBlockC() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 160f * pme.toFloat()
        for (r in 0 until 15) {
            var x = 1136.95f * pme.toFloat()
            for (i in 0 until 4) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * The last pair loses its right cell, so each of the 22 rows holds 11 cells.
     */
    private fun addGridBlockD() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 138.4f * pme.toFloat()
        for (r in 0 until 22) {
            var x = 1190.8f * pme.toFloat()
            for (i in 0 until 6) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                if (i != 5) sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Two full pairs in each of 21 rows, with the pattern starting at 1245.15 × scale.
     */
    private fun addGridBlockE() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.5f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 2.1f * pme.toFloat()
        var y = 149.7f * pme.toFloat()
        for (r in 0 until 21) {
            var x = 1245.15f * pme.toFloat()
            for (i in 0 until 2) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += h + rowGap
        }
    }

    /**
     * Unlike the other grids, y steps by rowGap alone, not h + rowGap. With scale 1 the rows are
     * 4.25 apart, and each row carries 10 full pairs.
     */
    private fun addGridBlockF() {
        val pme = getScaleFactor()
        val w = 3.5f * pme.toFloat()
        val h = 1.75f * pme.toFloat()
        val gap = 1.0f * pme.toFloat()
        val rowGap = 4.25f * pme.toFloat()
        var y = 129f * pme.toFloat()
        for (r in 0 until 21) {
            var x = 1282f * pme.toFloat()
            for (i in 0 until 10) {
                val color = ColorPalette.pickAccentColor()
                sheet.count++
                sheet.addLight(color, x, y, ceil(w).toFloat(), ceil(h).toFloat())
                sheet.addLight(color, x + w + gap, y, ceil(w).toFloat(), ceil(h).toFloat())
                x += (w + gap) * 2
            }
            y += rowGap
        }
    }

    /**
     * Each row holds two bars that get separately picked colors, so count grows twice per row and
     * matches the sprite count here. The bars sit at x = 1389 and 1413, 20.19 and 29.15 wide at
     * scale 1.
     */
    private fun addPairedSprites() {
        val pme = getScaleFactor()
        var y = 130f * pme.toFloat()
        val h = 1.7f * pme.toFloat()
        val rowGap = 4.200001f * pme.toFloat()
        for (r in 0 until 22) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, 1389f * pme.toFloat(), y, 20.19f * pme.toFloat(), h)
            val secondColor = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(secondColor, 1413f * pme.toFloat(), y, 29.15f * pme.toFloat(), h)
            y += rowGap
        }
    }

    /**
     * getScaleFactor() is called again for every value instead of being cached. The results match
     * the cached pme pattern as long as the factor does not change during the call.
     */
    private fun addTallSprites() {
        val x = 1445f * getScaleFactor().toFloat()
        var y = 162f * getScaleFactor().toFloat()
        val h = 1.25f * getScaleFactor().toFloat()
        val rowGap = 3f * getScaleFactor().toFloat()
        for (r in 0 until 21) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, x, y, 45f * getScaleFactor().toFloat(), h)
            y += rowGap
        }
    }

    /**
     * 22 single bars, 24 × scale wide, stepping 2.9500008 × scale down from y = 153 × scale.
     */
    private fun addWideSprites() {
        val x = 1492f * getScaleFactor().toFloat()
        var y = 153f * getScaleFactor().toFloat()
        val h = 1.2f * getScaleFactor().toFloat()
        val rowGap = 2.9500008f * getScaleFactor().toFloat()
        for (r in 0 until 22) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, x, y, 24f * getScaleFactor().toFloat(), h)
            y += rowGap
        }
    }

    /**
     * Same two-color scheme as addPairedSprites, with bars at x = 1519 and 1536, 14.4 and 20.8
     * wide at scale 1, starting at y = 126.
     */
    private fun addPairedSpritesB() {
        val pme = getScaleFactor()
        var y = 126f * pme.toFloat()
        val h = 1.7f * pme.toFloat()
        val rowGap = 4.200001f * pme.toFloat()
        for (r in 0 until 22) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, 1519f * pme.toFloat(), y, 14.4f * pme.toFloat(), h)
            val secondColor = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(secondColor, 1536f * pme.toFloat(), y, 20.8f * pme.toFloat(), h)
            y += rowGap
        }
    }

    /**
     * 19 single bars 17 × scale wide at x = 1573 × scale, the rightmost group placed in onAttach.
     */
    private fun addStripSprites() {
        val x = 1573f * getScaleFactor().toFloat()
        var y = 142f * getScaleFactor().toFloat()
        val h = 1.7f * getScaleFactor().toFloat()
        val rowGap = 4.0999985f * getScaleFactor().toFloat()
        for (r in 0 until 19) {
            val color = ColorPalette.pickAccentColor()
            sheet.count++
            sheet.addLight(color, x, y, 17f * getScaleFactor().toFloat(), h)
            y += rowGap
        }
    }

    /**
     * Context and weather sources are rebound before the color pass, so updateLightLayout works
     * from the current context.
     */
    private fun updateLights() {
        lights.setContextSource(context)
        lights.setWeatherSource(context.weather)
        updateLightLayout()
    }

    /**
     * The ground color goes to the container's "body_mc" child when that child exists, otherwise
     * to the container itself. The light color transform is then recomputed for the whole sprite.
     */
    private fun updateLightLayout() {
        val container = getContainer()
        var anchor: DisplayObject = container
        // The "snow_mc" child is colored only when "body_mc" is present. Without it, snow is left
        // untouched.
        container.getChildByNameOrNull("body_mc")?.let {
            anchor = it
            container.getChildByNameOrNull("snow_mc")
                ?.let { applyColor(it, 1500f, "snow") }
        }
        applyGroundColor(anchor, 1500f)

        // A fresh vector is created on every call, filled for the "light" key at depth 1500, and
        // handed to the sprite.
        val fs = ColorVectors.createVector()
        context.computeColorTransform(fs, 1500f, "light")
        lights.setColorTransform(fs)
    }
}
