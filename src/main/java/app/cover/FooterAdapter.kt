/*
 * Shows one footer row for the current load state, or no row in the default state. The view type
 * is the state's ordinal, which onCreateViewHolder maps back to either an error row or a progress
 * row. The error row carries the stored message and retry listener; any other state throws.
 * setState replaces the state and refreshes the whole list. The message and listener are read only
 * when an error holder is created, so they must be set before switching to ERROR.
 */
package app.cover

import app.res.LayoutRes
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.getLayoutInflater
import loading.LoadState
import rs.core.d

class FooterAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var errorMessage: String? = null
    private var state: LoadState = LoadState.DEFAULT
    private var retryListener: RetryViewHolder.RetryListener? = null

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        // DEFAULT gives zero rows; every other state gives exactly one.
        return if (state == LoadState.DEFAULT) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // Because the view type follows the state, switching between ERROR and PROGRESS makes
        // RecyclerView create a holder of the other kind.
        return state.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        d("FooterViewAdapter", "onCreateViewHolder: state=" + viewType)
        val state = LoadState.fromOrdinal(viewType)
        return when (state) {
            LoadState.ERROR -> {
                val view = parent.getLayoutInflater().inflate(LayoutRes.errorLayout, parent, false)
                RetryViewHolder(view, errorMessage, retryListener)
            }

            LoadState.PROGRESS -> {
                val view = parent.getLayoutInflater().inflate(LayoutRes.progressLayout, parent, false)
                ProgressViewHolder(view)
            }

            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        // Every bind delegates to the holder, whatever its concrete footer type.
        holder.update()
    }

    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    fun setRetryListener(retryListener: RetryViewHolder.RetryListener?) {
        this.retryListener = retryListener
    }

    fun setState(state: LoadState) {
        this.state = state
        notifyDataSetChanged()
    }
}
