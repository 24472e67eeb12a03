/*
 * Builds its layout in code: a single-line search editor, a progress bar hidden at first, and the
 * result list below them. Editor events become the view's own events: focus feeds keyboardVisible
 * and focusEvent, each text change feeds queryChangeEvent, and the keyboard action feeds
 * submitEvent. The owner pushes rows with setItems and the query with the text setters. Rows
 * report back through searchViewItemCallback. After release the list has no adapter.
 */
package yo.location.ui.mp.search.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.time.StatefulItem
import i18n.Localizer
import itemtouch.ShotCatalog
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import yo.location.ui.mp.search.LocationListItem
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.location.ui.mp.search.SearchItemType

/**
 * The location search box and its result list: typing reports the query, the search key submits
 * it, a row's click picks it and a long click selects it; a stored location's row has a properties
 * button (a tap).
 */
class LocationSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Rows dispatch a click to itemClicks, a long click to itemSelections and a tap on their
     * button to itemTaps.
     */
    class ItemCallback {
        val itemClicks = EventDispatcher<StatefulItem>()
        val itemSelections = EventDispatcher<ShotCatalog>()
        val itemPresses = EventDispatcher<StatefulItem>()
        val itemTaps = EventDispatcher<StatefulItem>()
        val itemRemovals = EventDispatcher<StatefulItem>()
    }

    var listener: LocationSearchViewModel? = null
    var personalizedAdsEnabled = false
    var isVoiceEnabled = false
    val focusEvent = EventDispatcher2()
    val queryChangeEvent = EventDispatcher<String>()
    val cancelEvent = EventDispatcher2()
    val submitEvent = EventDispatcher2()
    val refreshEvent = EventDispatcher2()
    val searchViewItemCallback = ItemCallback()
    /**
     * Follows the editor's focus, not the keyboard itself: true on focus, false when focus leaves.
     */
    private val keyboardVisible = BooleanProperty(false)
    private val editor = EditText(context)
    private val progress = ProgressBar(context)
    private val list = RecyclerView(context)
    private val adapter = RowAdapter()
    private var itemIndex = -1
    private var searchIndex = -1
    private var state = LocationSearchViewModel.SearchState.STATE_RECENTS

    var text: String
        get() = editor.text.toString()
        set(value) {
            // Only a real change reaches the editor, so writing the current text again fires no
            // queryChangeEvent through the watcher below.
            if (value != text) editor.setText(value)
        }

    val itemCount: Int
        get() = adapter.itemCount

    init {
        orientation = VERTICAL
        editor.setSingleLine()
        editor.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editor.setOnFocusChangeListener { _, hasFocus ->
            keyboardVisible.value = hasFocus
            if (hasFocus) focusEvent.dispatch()
        }
        // The action id and key event are ignored, so any editor action submits; returning true
        // consumes it.
        editor.setOnEditorActionListener { _, _, _ ->
            submitEvent.dispatch()
            true
        }
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Runs for typed and programmatic changes alike, so the text setter, setQueryValue,
            // setQueryText and clearText also report the new query.
            override fun afterTextChanged(s: Editable) = queryChangeEvent.dispatch(s.toString())
        })
        progress.visibility = View.GONE
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        addView(editor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // A height of zero with weight 1 gives the list whatever height the editor and progress
        // bar leave.
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun hasListener() = listener != null

    fun keyboardVisibleState() = keyboardVisible

    fun attachTouchHelper(helper: ItemTouchHelper) = helper.attachToRecyclerView(list)

    /**
     * Replaces every row at once and rebinds them all; items arriving also hide the progress bar,
     * ending a load shown with setProgressVisible(true).
     */
    fun setItems(items: List<LocationListItem>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
        progress.visibility = View.GONE
    }

    fun setItemIndex(index: Int) {
        itemIndex = index
    }

    fun setSearchIndex(index: Int) {
        searchIndex = index
    }

    fun setSearchRange(start: Int, end: Int) {
        // The range is half-open: start 2 and end 5 refresh rows 2, 3 and 4, while an empty or
        // reversed range refreshes nothing.
        if (start < end) adapter.notifyItemRangeChanged(start, end - start)
    }

    fun setState(state: LocationSearchViewModel.SearchState) {
        this.state = state
    }

    fun setItemType(type: SearchItemType) {
    }

    fun setEditorHint(hint: String) {
        editor.hint = hint
    }

    fun setFocusText(text: String) {
        // An empty text keeps the hint already shown.
        if (text.isNotEmpty()) editor.hint = text
    }

    fun setQueryValue(value: String) {
        text = value
    }

    fun setQueryText(value: String) {
        text = value
    }

    /**
     * When the editor held text, queryChangeEvent fires with an empty query.
     */
    fun clearText() {
        text = ""
    }

    fun showList() {
        list.visibility = View.VISIBLE
    }

    fun setProgressVisible(visible: Boolean) {
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setAttached(attached: Boolean) {
        list.visibility = if (attached) View.VISIBLE else View.GONE
    }

    fun scrollTo(position: Int) = list.scrollToPosition(position)

    /**
     * Without its adapter the list drops its rows; later setItems calls still fill the adapter,
     * but the list no longer shows them.
     */
    fun release() {
        listener = null
        list.adapter = null
    }

    /**
     * Inner, so its rows can dispatch through the view's searchViewItemCallback.
     */
    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<LocationListItem> = emptyList()

        override fun getItemCount() = items.size

        /**
         * The view type is ignored: every row is a text view taking the spare width, then a button
         * with the translated Properties label; binding finds them as children 0 and 1.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = LinearLayout(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            row.addView(TextView(parent.context), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(parent.context).also { it.text = Localizer.translate("Properties") })
            return object : RecyclerView.ViewHolder(row) {}
        }

        /**
         * Rows are recycled, so each bind resets the text, button visibility, activated state and
         * all three listeners, each capturing the item now at this position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView as ViewGroup
            (row.getChildAt(0) as TextView).text = if (item.subtitle == null) item.title else item.title + "\n" + item.subtitle
            // The button shows only for an enabled item; GONE frees its width for the text.
            row.getChildAt(1).visibility = if (item.enabled) View.VISIBLE else View.GONE
            row.getChildAt(1).setOnClickListener { searchViewItemCallback.itemTaps.dispatch(item) }
            row.isActivated = item.isSelected
            row.setOnClickListener { searchViewItemCallback.itemClicks.dispatch(item) }
            row.setOnLongClickListener {
                // The position is read at the long click, not at bind, so it is the row's current
                // place; it can be RecyclerView.NO_POSITION while the list is changing.
                searchViewItemCallback.itemSelections.dispatch(ShotCatalog(item, holder.adapterPosition))
                true
            }
        }
    }
}
