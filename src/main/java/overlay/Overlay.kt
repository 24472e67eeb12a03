package overlay

import app.ui.control.RsControl
import rs.lib.mp.pixi.ColorRectangle

/**
 * The page marks under a paged view (the moment view's inspector): one dot a page, in a row
 * centred in the width; the selected page's dot is opaque, the others dimmed.
 */
class Overlay : RsControl() {
    private val dots = ArrayList<ColorRectangle>()
    private var selectedIndex = 0

    /** The number of pages. */
    fun setIndex(count: Int) {
        if (dots.size == count) return
        while (dots.size < count) {
            val dot = ColorRectangle()
            dots.add(dot)
            addChild(dot)
        }
        while (dots.size > count) {
            removeChild(dots.removeAt(dots.size - 1))
        }
        scheduleUpdate()
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        updateAlpha()
    }

    private fun updateAlpha() {
        for (i in dots.indices) {
            dots[i].alpha = if (i == selectedIndex) 1f else 0.4f
        }
    }

    override fun onRedraw() {
        val density = requireStage().buffers.density
        val size = 6 * density
        val gap = 6 * density
        val rowWidth = dots.size * size + (dots.size - 1).coerceAtLeast(0) * gap
        var x = (width - rowWidth) / 2
        for (dot in dots) {
            dot.setSize(size, size)
            dot.x = x
            dot.y = gap
            x += size + gap
        }
        updateAlpha()
        applySize(width, size + 2 * gap, false)
    }
}
