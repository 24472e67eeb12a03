package ext

import android.view.View
import android.view.ViewGroup

/** The group's children in order, as a list of their own that the caller may add to. */
fun ViewGroup.getChildViews(): MutableList<View> = MutableList(childCount) { getChildAt(it) }
