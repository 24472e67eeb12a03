/*
 * Shows a single cover item in a RecyclerView. One holder is inflated once, marked non-recyclable
 * and returned for every creation request. Its cover content is inflated only on the first bind,
 * either after construction or after reset. reset clears the bound flag and asks for position 0 to
 * be rebound, so the holder inflates a fresh cover. Recycling detaches the holder's listener.
 */
package app.cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.getLayoutInflater
import app.thumbnail.LayoutResources

internal class CoverAdapter(private val viewHolderCallback: CoverViewHolder.CoverListener) : RecyclerView.Adapter<CoverViewHolder>() {
    private var coverView: View? = null
    private var holder: CoverViewHolder? = null
    /**
     * Set on the first bind; while it is true, later binds leave the already inflated cover
     * untouched.
     */
    private var bound = false

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        // the single cover holder is created once and reused
        if (coverView == null) {
            val inflater = parent.getLayoutInflater()
            coverView = inflater.inflate(LayoutResources.coverItemLayout, parent, false)
            val holder = CoverViewHolder(checkNotNull(coverView), viewHolderCallback)
            // A non-recyclable holder is kept out of the recycled pool, so the same instance can
            // be handed back on every call.
            holder.setIsRecyclable(false)
            this.holder = holder
        }
        return checkNotNull(this.holder)
    }

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        if (!bound) {
            bound = true
            holder.inflateCover()
        }
    }

    override fun onViewRecycled(holder: CoverViewHolder) {
        recycleHolder(holder)
    }

    fun recycleHolder(holder: CoverViewHolder) {
        // With the listener cleared, a later inflateCover on this holder notifies no one.
        holder.setListener(null)
        super.onViewRecycled(holder)
    }

    fun reset() {
        bound = false
        notifyItemChanged(0)
    }
}
