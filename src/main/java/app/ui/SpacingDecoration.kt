/*
 * Adds 8 dp of bottom spacing under the last item of a RecyclerView and leaves all other items
 * without offsets.
 */
package app.ui

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
  /**
   * Converted once at construction and truncated; at density 2.625 this gives 21 px.
   */
  private val spacingPx: Int = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      8f,
      context.resources.displayMetrics
  ).toInt()

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)
    // Views without an adapter position get no offsets.
    if (position == RecyclerView.NO_POSITION) return

    // A list holding one item gets no spacing, because that item sits at position 0.
    if (position != 0) {
      val adapter = parent.adapter
      if (adapter != null && position == adapter.itemCount - 1) {
        outRect.bottom = spacingPx
      }
    }
  }

  companion object
}
