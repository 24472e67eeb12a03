/*
 * Shows a vertical list of landscape categories, each row holding a horizontal list of landscape
 * thumbnails, and passes the landscape a user taps to the view model. onCreateView builds the
 * views and the thumbnail loader, subscribes categoryListener to the view model's itemsEvent and
 * only then calls loadShowcase. When the event delivers a list of CategoryViewItem, showCategories
 * hides the progress bar and hands the list to CategoriesAdapter. Each category row binds its
 * items into a LandscapesAdapter, and each landscape cell asks the shared loader for its
 * thumbnail. onDestroyView disposes the loader and removes the listener that onCreateView set up.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.NewLandscapeViewModel
import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import app.thumbnail.DrawableResources
import metrics.ThumbnailSizeCalculator
import rs.core.event.ChangeListener
import rs.core.log
import rs.lib.mp.pixi.Size
import thumbnail.ViewThumbnailLoader
import app.ui.intent.DimensionUtils
import yo.app.R as AppResources

class NewLandscapeFragment : Fragment() {

    companion object {
        private const val TAG = "NewLandscapeFragment"
    }

    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoriesAdapter
    private lateinit var progressBar: View
    /**
     * Side of the square thumbnail, set in onCreateView; cells treat it as dp and convert it with
     * dpToPx, while the loader receives it unconverted as a Size.
     */
    private var thumbnailSize = 0
    private lateinit var landscapeThumbnailLoader: ViewThumbnailLoader
    private lateinit var viewModel: NewLandscapeViewModel
    /**
     * Shared by every category row's horizontal list, so landscape cells scrolled out of one row
     * can be reused by another.
     */
    private val recycledViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()

    // Cleared once a landscape is picked; handed to the thumbnail loader when the view goes away
    private var loadThumbnails = true

    private val categoryListener = object : ChangeListener<Any?> {
        override fun onEvent(c: Any?) {
            // The payload is assumed to be a List<CategoryViewItem>; a null or non-list payload
            // makes the cast throw.
            @Suppress("UNCHECKED_CAST")
            showCategories(c as List<CategoryViewItem>)
        }
    }

    /**
     * Replaces the whole list and rebinds every row; an empty list leaves an empty but visible
     * list with the progress bar hidden.
     */
    private fun showCategories(categories: List<CategoryViewItem>) {
        setLoading(false)
        adapter.items = categories
        adapter.notifyDataSetChanged()
    }

    /**
     * The spinner and the category list are never shown together: true shows only the spinner,
     * false only the list.
     */
    private fun setLoading(value: Boolean) {
        progressBar.visibility = if (value) View.VISIBLE else View.GONE
        categories.visibility = if (!value) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        val view = inflater.inflate(AppResources.layout.new_landscapes_fragment, container, false)
        thumbnailSize = ThumbnailSizeCalculator.calculate(activity)
        landscapeThumbnailLoader = ViewThumbnailLoader(activity)
        landscapeThumbnailLoader.thumbnailSize = Size(thumbnailSize, thumbnailSize)
        progressBar = view.findViewById(AppResources.id.progress_bar)
        categories = view.findViewById(AppResources.id.categories)
        categories.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Scoped to this fragment, so the same instance is returned if the view is rebuilt while
        // the fragment lives.
        viewModel = ViewModelProvider(this).get(NewLandscapeViewModel::class.java)
        viewModel.itemsEvent.addListener(categoryListener)
        adapter = CategoriesAdapter(emptyList())
        categories.adapter = adapter
        // Called last because the resulting event reaches showCategories, which reads the lateinit
        // adapter, categories and progressBar set above.
        viewModel.loadShowcase()
        return view
    }

    override fun onDestroyView() {
        log(TAG, "onDestroyView")
        // The listener is removed here so a later itemsEvent cannot reach views that are being
        // destroyed.
        landscapeThumbnailLoader.dispose(loadThumbnails)
        viewModel.itemsEvent.removeListener(categoryListener)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        log(TAG, "onStart")
    }

    /**
     * Inner so it can use the fragment's shared pool and activity for the horizontal list it owns.
     */
    internal inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(AppResources.id.title)
        private val list: RecyclerView = itemView.findViewById(AppResources.id.list)

        init {
            list.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            list.setRecycledViewPool(recycledViewPool)
            list.addOnScrollListener(CategoryScrollListener(this@NewLandscapeFragment))
        }

        fun bind(position: Int, item: CategoryViewItem) {
            titleView.text = item.title
            // Holders are reused across positions, so a row's adapter is created only on its first
            // bind and afterwards just receives the new category's items.
            var landscapesAdapter = list.adapter as LandscapesAdapter?
            if (landscapesAdapter == null) {
                landscapesAdapter = LandscapesAdapter(item.items)
                list.adapter = landscapesAdapter
            } else {
                landscapesAdapter.setItems(item.items)
            }
        }
    }

    private inner class CategoriesAdapter(var items: List<CategoryViewItem>) : RecyclerView.Adapter<CategoryViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): CategoryViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(AppResources.layout.new_landscapes_category_view_item, viewGroup, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class LandscapesAdapter(private var items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LandscapeViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(AppResources.layout.new_landscapes_landscape_view_item, viewGroup, false)
            val layoutParams = view.layoutParams
            // Width and height come from the same value, so every landscape cell is square.
            layoutParams.width = DimensionUtils.dpToPx(requireActivity(), thumbnailSize)
            layoutParams.height = DimensionUtils.dpToPx(requireActivity(), thumbnailSize)
            return LandscapeViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: LandscapeViewHolder, position: Int) {
            viewHolder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items
            notifyDataSetChanged()
        }
    }

    private inner class LandscapeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView = itemView.findViewById(AppResources.id.thumbnail)

        fun bind(i: Int, item: LandscapeViewItem) {
            val thumbnailUrl = item.thumbnailUrl
            // Set before any load so a recycled cell does not keep the previous item's image; with
            // a null or empty URL the placeholder is all it shows.
            thumbnail.setImageResource(DrawableResources.thumbnailPlaceholder)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                landscapeThumbnailLoader.loadInto(i, item, thumbnail)
            }
            // Set again on every bind so a click reports the item now bound, not one from an
            // earlier use of this holder.
            itemView.setOnClickListener { view ->
                onLandscapeClicked(item, view)
            }
        }

        private fun onLandscapeClicked(item: LandscapeViewItem, view: View) {
            // After this, onDestroyView disposes the loader with false.
            loadThumbnails = false
            viewModel.onLandscapeSelected(item)
        }

    }
}

/**
 * Listens to a category row's sideways scroll (it stands here so that it comes into the build with
 * the fragment). What a scroll would change is shown nowhere (README), so it changes nothing.
 */
class CategoryScrollListener(private val fragment: NewLandscapeFragment) : RecyclerView.OnScrollListener()
