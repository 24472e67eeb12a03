/*
 * Shows a row of square image cells, one ImageView per WeatherCell, sized by cellHeight and spaced
 * by cellSpacing. setEvlaRex replaces the list and rebuilds the children, and onLayout walks that
 * list by index to place them, so the two must stay in step. showPlaceholder fills the row with
 * four placeholder cells and flags it for isEmptyOrPlaceholder.
 */
package yo.radar.view

import app.util.AdsState
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import collections.WeatherCellList
import cell.WeatherCell
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import app.ui.intent.DimensionUtils

class EvlaRexBar @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
    private var cells: List<WeatherCell> = emptyList()

    /**
     * Public field with no setter, so a new value shows only after something else requests a
     * layout.
     */
    @JvmField
    var cellSpacing = 0
    private var cellHeight = 48
    private var placeholderShown = false
    /**
     * True for an empty list, or while the showPlaceholder row is still shown.
     */
    val isEmptyOrPlaceholder: Boolean
        get() = cells.isEmpty() || placeholderShown

    fun showPlaceholder() {
        val cells = WeatherCellList()
        for (i in 1..4) cells.add(WeatherCell(DrawableResources.PLACEHOLDER, false))
        setEvlaRex(cells)
        // Set after setEvlaRex, because that call resets placeholderShown to false.
        placeholderShown = true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val pad = resources.getDimensionPixelSize(DimenResources.EDGE_PADDING)
        val isRtl = DimensionUtils.isRtl(this)
        // in RTL the cells are laid out starting from the right edge
        var l = if (isRtl) r - l else 0
        // In RTL the starting x is the view's width (r - l) rather than 0, and the edge padding is
        // applied through DimensionUtils.sumInts.
        l += DimensionUtils.sumInts(isRtl, pad)
        val childTop = getPaddingTop()
        // The integer division happens before the float conversion, so a cellSpacing of 5 gives 2
        // pixels on each side, not 3.
        var cellHalfSpace = Math.round((cellSpacing / 2).toFloat())
        // Child i is assumed to belong to cell i, which holds because setEvlaRex rebuilds the
        // children from the same list.
        if (childCount == 0 || cells.isEmpty()) return
        for (i in 0 until cells.size) {
            val child = getChildAt(i)
            var left = l
            // Each child is laid out cellHeight tall whatever its LayoutParams say, and its step
            // comes from DimensionUtils.sumInts over cellHeight and cellSpacing.
            var right = DimensionUtils.sumInts(isRtl, cellHeight, cellSpacing) + l
            if (isRtl) {
                val swap = left
                left = right
                right = swap
            }
            child.layout(left, childTop, right, childTop + cellHeight)
            child.setPadding(cellHalfSpace, child.paddingTop, cellHalfSpace, child.paddingBottom)
            // The next cell starts at the edge just reached, which is the left edge in RTL and the
            // right edge otherwise.
            l = if (isRtl) left else right
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        for (cell in cells) if (cell.isPlaceholder) {
            break
        }
        setMeasuredDimension(maxWidth, cellHeight)
    }

    /**
     * Only views created by later setEvlaRex calls pick up the new size; existing children
     * keep their LayoutParams.
     */
    fun setCellHeight(cellHeight: Int) {
        this.cellHeight = cellHeight
    }

    fun setEvlaRex(cells: List<WeatherCell>) {
        placeholderShown = false
        this.cells = cells
        removeAllViews()
        // An empty list leaves no children and skips invalidate and requestLayout.
        if (cells.isEmpty()) return
        for (i in cells.indices) {
            val cellView = ImageView(context)
            cellView.setColorFilter(Color.WHITE)
            cellView.layoutParams = LayoutParams(cellHeight, cellHeight)
            val cell = cells[i]
            if (!cell.isPlaceholder) {
                cellView.setImageResource(cells[i].imageResId)
                cellView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // INVISIBLE rather than GONE, and onLayout places every child anyway, so hidden cells
            // keep their slot in the row.
            cellView.visibility = if (cell.visible) VISIBLE else INVISIBLE
            val selectionColor = 0x5500FF00
            // The highlight background is set only when AdsState.purchased is true and the cell is
            // highlighted.
            if (AdsState.purchased) if (cell.highlighted) {
                cellView.setBackgroundColor(selectionColor)
            }
            addView(cellView)
        }
        invalidate()
        requestLayout()
    }
}
