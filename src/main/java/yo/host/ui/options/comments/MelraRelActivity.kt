/*
 * Shows commenters loaded by MelraRelViewModel in a RecyclerView and lets the user act on each
 * row. initHost wires the toolbar and adapter, then registers state, title and per-item callbacks
 * on the view model. Only after that does it call initialize with the intent extras, so the first
 * updates reach those callbacks. Load states switch between a progress view, a retry panel and the
 * list. Per-item updates are applied as targeted change or removal notifications, and
 * onHostDestroying detaches every callback.
 */
package yo.host.ui.options.comments

import app.menu2.YoActivity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melrarel.MelraRelViewModel
import app.melrarel.CommenterItem
import state.CommenterLoadState
import app.android.ext.getLayoutInflater
import app.android.ext.setVisibleOrGone
import app.android.ext.setVisibleOrInvisible
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.ui.view.ProgressView

/**
 * Shows list of blocked commenters and provides unblock button for each one
 */
class MelraRelActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: MelraRelViewModel
    /**
     * Each view getter runs findViewById on every access instead of caching the view.
     */
    private val recyclerView: RecyclerView
        private get() = findViewById(R.id.list)
    private val progressView: ProgressView
        private get() = findViewById(R.id.progress)
    private val retryView: View
        private get() = findViewById(R.id.retry)
    private val messageView: TextView
        private get() = retryView.findViewById(R.id.message)
    private val retryButton: Button
        private get() = retryView.findViewById(R.id.button)

    /**
     * Visibility is set from all three flags independently. The when below acts only on the first
     * true flag, in the order loading, error, loaded.
     */
    private val loadStateObserver: (CommenterLoadState<List<CommenterItem>>?) -> Unit = { loadState ->
        val state = checkNotNull(loadState)
        progressView.setVisibleOrGone(state.isLoading)
        retryView.setVisibleOrGone(state.isError)
        recyclerView.setVisibleOrGone(state.isLoaded)
        when {
            state.isLoading -> progressView.text = Localizer.translate("Please wait...")
            state.isError -> {
                // Falls back to a translated generic message when the state has no error text.
                messageView.text = state.errorMessage ?: Localizer.translate("Error")
                retryButton.text = Localizer.translate("Retry")
                // Set again on every error state, replacing the previous click listener.
                retryButton.setOnClickListener { view -> viewModel.reload() }
            }
            state.isLoaded -> {
                // A loaded state must carry data, and a null here throws.
                val commenters = checkNotNull(state.data)
                showCommenters(commenters)
            }
        }
    }

    private val commenterAdapter: CommenterAdapter
        get() = checkNotNull(recyclerView.adapter) as CommenterAdapter

    private val titleObserver: (String?) -> Unit = { title = it }

    override fun initHost(bundle: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = CommenterAdapter(emptyList())
        // This must be set before any row is created, because each view holder copies the listener
        // when it is created. viewModel is read only at click time, after it is assigned below.
        commenterAdapter.setClickListener { position -> viewModel.blockCommenter(position) }
        viewModel = ViewModelProviders.of(this).get(MelraRelViewModel::class.java)
        viewModel.stateEvent.addListener(loadStateObserver)
        viewModel.listener = { state ->
            if (state.isChanged) {
                commenterAdapter.notifyItemChanged(state.index)
            } else if (state.isRemoved) {
                commenterAdapter.notifyItemRemoved(state.index)
            }
        }
        viewModel.titleEvent.addListener(titleObserver)
        // Called last, so the observers above are in place before loading begins.
        viewModel.initialize(intent.extras)
    }

    override fun onHostDestroying() {
        // The state, list and title callbacks are all detached from the view model.
        viewModel.stateEvent.removeListener(loadStateObserver)
        viewModel.titleEvent.removeListener(titleObserver)
        viewModel.listener = null
        super.onHostDestroying()
    }

    private fun showCommenters(commenters: List<CommenterItem>) {
        // Replaces the whole list and redraws every row, unlike the per-index notifications used
        // for single-item updates.
        commenterAdapter.setCommenters(commenters)
        commenterAdapter.notifyDataSetChanged()
    }

    private class CommenterAdapter internal constructor(private var commenters: List<CommenterItem>) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var clickListener: ((Int) -> Unit)? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = parent.getLayoutInflater().inflate(R.layout.commenter_list_item, parent, false)
            val holder = CommenterViewHolder(view)
            // The listener is captured at creation, so later setClickListener calls affect only
            // holders created afterwards.
            holder.setClickListener(clickListener)
            return holder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        override fun getItemCount(): Int {
            return commenters.size
        }

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }

        fun setClickListener(clickListener: ((Int) -> Unit)?) {
            this.clickListener = clickListener
        }
    }

    private class CommenterViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var clickListener: ((Int) -> Unit)? = null
        private fun getUnblockButton(): Button {
            return itemView.findViewById(R.id.button)
        }

        private fun getNameView(): TextView {
            return itemView.findViewById(R.id.text)
        }

        private fun getProgressView(): View {
            return itemView.findViewById(R.id.progress)
        }

        fun bind(item: CommenterItem) {
            getNameView().text = item.name
            // Invisible rather than gone keeps the row layout stable when the button is hidden for
            // blocked items.
            getUnblockButton().setVisibleOrInvisible(!item.blocked)
            getUnblockButton().text = Localizer.translate("Unblock")
            getUnblockButton().setOnClickListener { view: View? ->
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (clickListener != null) {
                    clickListener!!.invoke(bindingAdapterPosition)
                }
            }
            // Blocked rows show the progress view in place of the button.
            getProgressView().setVisibleOrGone(item.blocked)
        }

        fun setClickListener(clickListener: ((Int) -> Unit)?) {
            this.clickListener = clickListener
        }

    }
}
