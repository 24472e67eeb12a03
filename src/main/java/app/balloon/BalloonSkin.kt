/*
 * Gives a newly built balloon sprite a random look: the sign patch is shown about one time in
 * five, and the body's grid of up to 5 × 9 patches, named p1_1 to p5_9, is recolored. Every style
 * ends in paintCells, which colors each patch on its own, or in paintCellsWithOffset, which cycles
 * a color list along columns or rows. Patches missing from body_mc are skipped, but body_mc itself
 * must exist.
 */
package app.balloon

import app.color.ColorUtil
import app.random.RandomSource
import app.random.RandomUtil
import app.thunder.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.floor

class BalloonSkin(private val landscapeContext: LandscapeContext) {
    fun decorate(container: DisplayObjectContainer) {
        val random = RandomSource.Default
        val hasSign = random.nextFloat() < 0.2
        container.getChildByName("sign_mc").isVisible = hasSign
        val r = random.nextFloat()
        // One time in five the fixed six-color list is used, split evenly between per-patch colors
        // and rotated stripes.
        if (r < 0.2) {
            val s = random.nextFloat() < 0.5
            if (s) {
                applyFixedPalette(container)
            } else {
                applyRandomPalette(container)
            }
            return
        }
        // Otherwise the style index is floor(random * count). Without a sign it is always 0, so a
        // color set is used; with a sign, a color set and one solid color are equally likely.
        val count = if (hasSign) 2f else 1f
        val t = floor(random.nextFloat() * count).toInt()
        if (t == 0) {
            applyRandomPaletteFromSets(container)
        } else if (t == 1) {
            applyPaletteShift(container)
        }
    }

    companion object {
        private val PALETTE = intArrayOf(0x1D89D5, 0xDC6569, 0x69B24C, 0xFFFFFF, 0x8B75A5, 0xFEAA42)
        /**
         * Typed as Any, so applyRandomPaletteFromSets casts the pick back to IntArray. Each entry
         * is a two-color stripe pair, and some pair a color with a brightness-adjusted variant of
         * itself.
         */
        private val PALETTE_SETS = arrayOf<Any>(
            intArrayOf(0xFEAA42, 0xFFFFFF),
            intArrayOf(0x69B24C, ColorUtil.adjustBrightness(0x69B24C, 0.2f)),
            intArrayOf(0x1D89D5, ColorUtil.adjustBrightness(0x1D89D5, 0.2f)),
            intArrayOf(0xDC6569, ColorUtil.adjustBrightness(0xDC6569, 0.2f)),
            intArrayOf(0x1D89D5, 0xDC6569),
            intArrayOf(0xDC6569, 0xFFFFFF)
        )

        private val BALLOON_GRID = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
        )

        // each existing patch gets its own random color
        private fun paintCells(container: DisplayObjectContainer, colors: IntArray) {
            // The non-null cast throws when body_mc is absent.
            val bodyContainer = container.getChildByNameOrNull("body_mc") as DisplayObjectContainer
            for (row in 0..4) {
                for (col in 0..8) {
                    val patchName = "p${row + 1}_${col + 1}"
                    val patch = bodyContainer.getChildByNameOrNull(patchName) ?: continue
                    val colorIndex = floor(RandomSource.Default.nextFloat() * colors.size).toInt()
                    val color = colors[colorIndex]
                    patch.color = color
                }
            }
        }

        // stripes by column, or by row when inverted
        private fun paintCellsWithOffset(container: DisplayObjectContainer, colors: IntArray, invert: Boolean, randomOffset: Boolean = false) {
            // A random start rotates the cycle: with six colors and start 4, column 3 takes index
            // (3 + 4) % 6 = 1.
            val start = if (randomOffset) floor(RandomSource.Default.nextFloat() * colors.size).toInt() else 0
            val bodyContainer = container.getChildByNameOrNull("body_mc") as DisplayObjectContainer?
            for (row in 0..4) {
                for (col in 0..8) {
                    val patchName = "p${row + 1}_${col + 1}"
                    val patch = bodyContainer!!.getChildByNameOrNull(patchName)
                    val idx = if (invert) row else col
                    val colorIndex = (idx + start) % colors.size
                    val color = colors[colorIndex]
                    patch?.color = color
                }
            }
        }

        private fun applyFixedPalette(container: DisplayObjectContainer) {
            paintCells(container, intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5))
        }

        private fun applyRandomPalette(container: DisplayObjectContainer) {
            val invert = RandomSource.Default.nextFloat() < 0.5
            paintCellsWithOffset(container, intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5), invert, true)
        }

        private fun applyPaletteShift(container: DisplayObjectContainer) {
            val color = RandomUtil.pickRandomInt(PALETTE)
            // A one-element list sends every index to 0, so all patches get the same color.
            paintCellsWithOffset(container, intArrayOf(color), false)
        }

        private fun applyRandomPaletteFromSets(container: DisplayObjectContainer) {
            val invert = RandomSource.Default.nextFloat() < 0.5
            val colors = RandomUtil.pickRequired(PALETTE_SETS) as IntArray
            paintCellsWithOffset(container, colors, invert, true)
        }
    }
}
