/*
 * Base for footer rows; FooterAdapter calls update on every bind.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun update()
}
