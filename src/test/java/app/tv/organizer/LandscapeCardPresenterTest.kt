/*
 * Binds three cards through one view holder and clicks it, checking through a recording binder
 * that a thumbnail load is asked only for an item with a thumbnail URL in a category that shows
 * thumbnails. It also checks that a click reports the item bound last. The binder appends each
 * call as a string, so the assertion checks both which calls happened and their order.
 */
package app.tv.organizer

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.ImageView
import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import cardview.LandscapeCardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.callback.ItemViewBinder

@RunWith(RobolectricTestRunner::class)
class LandscapeCardPresenterTest {
    /**
     * Calls are recorded in order as "load" or "click", followed by position and landscape id.
     */
    private val calls = mutableListOf<String>()
    private val binder = object : ItemViewBinder {
        override fun bindItem(position: Int, item: LandscapeViewItem) { calls += "click $position ${item.landscapeId}" }
        override fun isItemSelectable(position: Int, item: LandscapeViewItem) = false
        override fun onItemChanged(item: LandscapeViewItem) {}
        override fun loadItemImage(position: Int, item: LandscapeViewItem, view: ImageView) { calls += "load $position ${item.landscapeId}" }
    }

    @Test
    fun cardLoadsItsThumbnailOnlyWhereTheCategoryShowsOneAndAClickOpensItsLandscape() {
        val presenter = LandscapeCardPresenter(binder)
        // the organizer's activity runs under leanback's theme, which the card's layout reads
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.leanback.R.style.Theme_Leanback)
        val holder = presenter.onCreateViewHolder(FrameLayout(context))
        val category = CategoryViewItem("nature", "Nature")
        val withUrl = LandscapeViewItem("nature", "valley").apply { thumbnailUrl = "https://example.org/valley.jpg" }
        presenter.onBindViewHolder(holder, LandscapeCardItem(3, category, withUrl))
        // Position 4 has no thumbnail URL, so it asks for no load.
        presenter.onBindViewHolder(holder, LandscapeCardItem(4, category, LandscapeViewItem("nature", "sea")))
        category.showThumbnails = false
        // Position 5 has a URL, but its category now hides thumbnails, so it asks for no load
        // either.
        presenter.onBindViewHolder(holder, LandscapeCardItem(5, category, withUrl))
        (holder.view as LandscapeCardView).performClick()
        // Only position 3 loaded, and the click reports position 5, the item bound last to the
        // holder.
        assertEquals(listOf("load 3 valley", "click 5 valley"), calls)
    }
}
