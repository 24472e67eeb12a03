/*
 * Progress footer row; its update has nothing to refresh.
 */
package app.cover

import android.view.View

internal class ProgressViewHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun update() {
    }
}
