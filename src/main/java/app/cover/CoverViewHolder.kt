/*
 * Holds the cover slot and fills it on demand. inflateCover empties the item view, inflates a
 * portrait or landscape cover layout into it, and passes the result to the listener if one is set.
 * Orientation is decided first by feature flags, then by the current configuration of the
 * application-wide context. setListener can replace or clear the listener at any time.
 */
package app.cover

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import runtime.AppRuntime
import app.android.ext.getLayoutInflater
import app.thumbnail.LayoutResources
import config.FeatureFlags

class CoverViewHolder(itemView: View, listener: CoverListener?) : RecyclerView.ViewHolder(itemView) {
    /**
     * Keeps a listener that should be notified on cover initialization
     */
    private var listener: CoverListener?
    private val context: Context

    init {
        // Resources and orientation are read from the runtime's context, not from the item view's
        // own context.
        context = AppRuntime.instance.context
        this.listener = listener
    }

    fun inflateCover() {
        // 1) remove old cover if exists
        // 2) inflate new cover
        // 3) notify listener
        val viewGroup = itemView as ViewGroup
        viewGroup.removeAllViews()
        val layoutId = if (isPortraitLayout()) LayoutResources.portraitCoverLayout else LayoutResources.landscapeCoverLayout
        // With attachToRoot true, inflate returns the root passed in, so the listener receives the
        // item view group rather than only the inflated child.
        val coverView = viewGroup.getLayoutInflater().inflate(layoutId, viewGroup, true)

        if (listener != null) {
            listener!!.onCoverInflated(coverView)
        }
    }

    fun setListener(listener: CoverListener?) {
        this.listener = listener
    }

    private fun isPortraitLayout(): Boolean {
        // always portrait layout
        if (FeatureFlags.isPortraitLocked() || FeatureFlags.isPortraitForced()) {
            return true
        }

        // true if configuration orientation is portrait
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    interface CoverListener {
        fun onCoverInflated(coverView: View?)
    }
}
