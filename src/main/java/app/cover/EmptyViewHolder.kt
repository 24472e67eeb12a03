/*
 * A view holder that binds nothing; bind is empty.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind() {
    }
}
