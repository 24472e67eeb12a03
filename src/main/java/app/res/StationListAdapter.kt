/*
 * Holds the flat list of station-screen rows and maps each item's type ordinal to a layout and
 * holder. Rows can be headers, providers, stations, loading, error or add-station entries.
 * Provider and station holders report clicks as positions. Provider clicks go through selectItem,
 * which keeps at most one item selected and then notifies onSelect, while station clicks go
 * straight to onStationClick. Header, error and add-station rows use Factory holders whose lambdas
 * bind the row and route their buttons to onItemClick, onActionClick and onAddStationClick. Every
 * callback stays null until set, so events before setup are dropped. Each bind also hands the item
 * to onBound.
 */
package app.res

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.getLayoutInflater
import app.android.ext.setVisibleOrGone
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.ErrorItem
import app.stations.SelectableItem
import common.CommonIds
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import app.thumbnail.LayoutResources

class StationListAdapter : RecyclerView.Adapter<BaseItemViewHolder>() {

    /**
     * Holder for the loading row, which keeps the inflated view unchanged.
     */
    class LoadingViewHolder(view: View) : BaseItemViewHolder(view) {

        override fun bind(position: Int, item: SelectableItem) {
            // The loading row has no data to bind
        }
    }

    /**
     * Called after every bind with the item just bound.
     */
    private var onBound: ((SelectableItem) -> Unit)? = null

    @JvmField
    var onSelect: ((Int) -> Unit)? = null

    private var onActionClick: (() -> Unit)? = null

    private var onStationClick: ((Int) -> Unit)? = null

    private var onAddStationClick: ((Int) -> Unit)? = null

    private var onItemClick: ((SelectableItem) -> Unit)? = null

    /**
     * Backing list, also handed out by getItems. Outside changes to it need a matching notify call
     * before RecyclerView sees them.
     */
    private val items = mutableListOf<SelectableItem>()

    fun setOnStationClick(callback: ((Int) -> Unit)?) {
        onStationClick = callback
    }

    fun setOnBound(callback: ((SelectableItem) -> Unit)?) {
        onBound = callback
    }

    fun setOnAddStationClick(callback: ((Int) -> Unit)?) {
        onAddStationClick = callback
    }

    fun setOnActionClick(callback: (() -> Unit)?) {
        onActionClick = callback
    }

    fun setOnItemClick(callback: ((SelectableItem) -> Unit)?) {
        onItemClick = callback
    }

    fun refreshItem(item: SelectableItem) {
        // Lookup is by identity, so an equal but distinct copy of an item gives -1 and nothing is
        // refreshed.
        val index = items.indexOfFirst { it === item }
        if (index == -1) return
        notifyItemChanged(index)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is the item's ItemType ordinal, which onCreateViewHolder compares back against
     * each ItemType.
     */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    fun addItems(items: List<SelectableItem>) {
        // Items are appended, never replaced. notifyDataSetChanged then rebinds every row.
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
        // Each branch inflates with attachToRoot false, leaving RecyclerView to attach the view
        // itself.
        if (viewType == ItemType.TYPE_PROVIDER.ordinal) {
            val view = parent.getLayoutInflater().inflate(Layouts.providerItem, parent, false)
            val providerHolder = ProviderViewHolder(view)
            // The lambda captures this adapter, so a provider tap becomes selectItem(position).
            providerHolder.setOnClick { handleSelect(this, it) }
            return providerHolder
        }
        if (viewType == ItemType.TYPE_STATION.ordinal) {
            val view = parent.getLayoutInflater().inflate(Layouts.stationItem, parent, false)
            val stationHolder = StationViewHolder(view)
            stationHolder.setOnClick { handleStationClick(this, it) }
            return stationHolder
        }
        if (viewType == ItemType.TYPE_LOADING.ordinal) {
            val view = parent.getLayoutInflater().inflate(LayoutResources.loadingItem, parent, false)
            return LoadingViewHolder(view)
        }
        if (viewType == ItemType.TYPE_ERROR.ordinal) {
            val view = parent.getLayoutInflater().inflate(LayoutResources.errorItem, parent, false)
            return createErrorHolder(view)
        }
        if (viewType == ItemType.TYPE_HEADER.ordinal) {
            val view = parent.getLayoutInflater().inflate(Layouts.headerItem, parent, false)
            // The header lambda binds the view inflated here and uses the parent to reach
            // resources.
            return BaseItemViewHolder.Factory.create(itemView = view,
                onBind = { position, item, boundView ->
                bindHeader(view, parent, this, position, item, boundView)
            }
            )
        }
        if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal) {
            val inflater = parent.getLayoutInflater();
            val view = inflater.inflate(Layouts.addStationItem, parent, false)
            return createAddStationHolder(view)
        }
        // Any ItemType without a branch here fails with an Error when its first row is created.
        throw Error("Not implemented")
    }

    private fun bindHeader(view: View, group: ViewGroup, adapter: StationListAdapter, position: Int, item: SelectableItem, unused: View) {
        val startPadding = group.context.resources.getDimensionPixelSize(DimenResources.headerStartPadding)
        val endPadding = group.context.resources.getDimensionPixelSize(DimenResources.smallPadding)
        // The first row gets small top padding. Later headers get headerTopPadding, which
        // separates sections.
        val topPadding = if (position == 0) {
            group.context.resources.getDimensionPixelSize(DimenResources.smallPadding)
        } else {
            group.context.resources.getDimensionPixelSize(DimenResources.headerTopPadding)
        }
        ViewCompat.setPaddingRelative(view, startPadding, topPadding, endPadding, 0)
        val titleView = view.findViewById<TextView>(ViewIds.title)
        titleView.setTypeface(Typeface.DEFAULT_BOLD)
        // check throws IllegalStateException if a header row holds another item type. After it,
        // item is smart-cast to HeaderItem.
        check(item is HeaderItem)
        titleView.text = item.name
        val actionView = view.findViewById<TextView>(ViewIds.action)
        // The underlined action text and its icon appear only for expanded headers.
        actionView.setVisibleOrGone(item.isExpanded)
        val spannable = SpannableString(item.title)
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        actionView.text = spannable
        // Rebinding replaces this listener, so it always reports the item bound last.
        actionView.setOnClickListener { view -> handleItemClick(adapter, item, view) }
        if (item.isExpanded) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                actionView,
                ContextCompat.getDrawable(view.context, DrawableResources.headerActionIcon),
                null,
                null,
                null
            )
            actionView.setCompoundDrawablePadding(view.context.resources.getDimensionPixelSize(DimenResources.smallPadding))
            TextViewCompat.setCompoundDrawableTintList(
                actionView,
                ColorStateList.valueOf(ContextCompat.getColor(view.context, ColorRes.accent))
            )
        }
    }

    private fun handleItemClick(adapter: StationListAdapter, item: SelectableItem, view: View) {
        adapter.onItemClick?.invoke(item)
    }

    private fun handleSelect(adapter: StationListAdapter, position: Int) {
        adapter.selectItem(position)
    }

    private fun handleStationClick(adapter: StationListAdapter, position: Int) {
        adapter.onStationClick?.invoke(position)
    }

    private fun createErrorHolder(view: View): BaseItemViewHolder {
        return BaseItemViewHolder.Factory.create(itemView = view,  onBind = { position, item, boundView ->
            bindRetry(view, this, position, item, boundView)
        }
        )
    }

    private fun bindRetry(view: View, adapter: StationListAdapter, position: Int, item: SelectableItem, unused: View) {
        // Error rows must hold an ErrorItem; otherwise binding fails.
        require(item is ErrorItem)
        val button = view.findViewById<Button>(ViewIds.action)
        button.setOnClickListener { handleActionClick(adapter, it) }
        button.text = (item as ErrorItem).buttonText
        // The error row's message view shows the item's name.
        val version = view.findViewById<TextView>(CommonIds.message)
        version.text = item.name
    }

    private fun handleActionClick(adapter: StationListAdapter, view: View) {
        adapter.onActionClick?.invoke()
    }

    private fun createAddStationHolder(view: View): BaseItemViewHolder {
        return BaseItemViewHolder.Factory.create(itemView = view, onBind = { position, item, boundView ->
            bindAddStation(view, this, position, item, boundView)
        })
    }

    private fun bindAddStation(view: View, adapter: StationListAdapter, position: Int, item: SelectableItem, unused: View) {
        val textView = view.findViewById<TextView>(ViewIds.addStationLink)
        val spannable = SpannableString(item.name)
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        textView.text = spannable
        // The position is captured when the row is bound and passed as it is to onAddStationClick.
        textView.setOnClickListener { view -> handleAddClick(adapter, position, view) }
    }

    private fun handleAddClick(adapter: StationListAdapter, position: Int, view: View) {
        adapter.onAddStationClick?.invoke(position)
    }

    /**
     * Select list item.
     *
     * @param selectedPosition item adapter position
     */
    private fun selectItem(selectedPosition: Int) {
        // Tapping the item that is already selected returns early, with no notify and no onSelect
        // call.
        val item = items[selectedPosition]
        if (item.isSelected) return
        // Example: item 2 is selected and position 5 is tapped. Item 2 is cleared and rebound,
        // item 5 is set and rebound, and then onSelect(5) fires.
        val currentSelectionIndex = items.indexOfFirst { it.isSelected }
        if (currentSelectionIndex != -1) {
            val oldSelectedItem = items[currentSelectionIndex]
            oldSelectedItem.isSelected = false
            notifyItemChanged(currentSelectionIndex)
        }
        val newSelectedItem = items[selectedPosition]
        newSelectedItem.isSelected = true
        notifyItemChanged(selectedPosition)
        if (selectedPosition >= 0) {
            onSelect?.invoke(selectedPosition)
        }
    }

    /**
     * Identity lookup that gives -1 when the item is absent.
     */
    fun indexOfItem(station: SelectableItem): Int {
        return items.indexOfFirst { it === station }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    fun getItems(): MutableList<SelectableItem> {
        return items
    }

    fun bindItem(holder: BaseItemViewHolder, position: Int) {
        // The bind runs before onBound, so the callback sees the row already filled.
        holder.bind(position, items[position])
        onBound?.invoke(items[position])
    }

}
