/*
 * Footer row shown in place of loading progress. update hides the progress view and sets a
 * localized Retry button that forwards clicks to the optional RetryListener. It shows the message
 * text only when one was given.
 */
package app.cover

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.android.ext.setVisibleOrGone
import app.thumbnail.ViewIdResources
import i18n.Localizer

class RetryViewHolder(itemView: View, private val message: String?, private val listener: RetryListener?) : FooterViewHolder(itemView) {
    private fun onRetryClicked(v: View) {
        if (listener != null) {
            listener.onRetry()
        }
    }

    /**
     * Looks up the views and sets the click listener again on each call, so it can run repeatedly
     * on the same holder.
     */
    override fun update() {
        val progressView = itemView.findViewById<View>(ViewIdResources.progress)
        progressView.setVisibleOrGone(false)
        val buttonRetry = itemView.findViewById<Button>(ViewIdResources.buttonRetry)
        buttonRetry.text = Localizer.translate("Retry")
        buttonRetry.setOnClickListener { v -> onRetryClicked(v) }
        val textViewMessage = itemView.findViewById<TextView>(ViewIdResources.textMessage)
        textViewMessage.setVisibleOrGone(message != null)
        if (message != null) textViewMessage.text = message
    }

    interface RetryListener {
        fun onRetry()
    }
}
