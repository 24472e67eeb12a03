/*
 * Base holder for the station list, whose bind gets the adapter position and the item. The Factory
 * builds holders whose binding is a lambda given the position, the item and the holder's own view,
 * so the adapter can define simple rows without writing a subclass.
 */
package app.res

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.stations.SelectableItem

abstract class BaseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(position: Int, item: SelectableItem)

    companion object Factory {

        private class BindingViewHolder(
            private val view: View,
            private val onBind: (Int, SelectableItem, View) -> Unit
        ) : BaseItemViewHolder(view) {
            override fun bind(position: Int, item: SelectableItem) {
                onBind(position, item, view)
            }
        }

        fun create(itemView: View, onBind: (Int, SelectableItem, View) -> Unit): BaseItemViewHolder {
            return BindingViewHolder(itemView, onBind)
        }

    }

}
