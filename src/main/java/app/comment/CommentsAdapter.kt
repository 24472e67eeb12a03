/*
 * Gives each comment row a stable id taken from its item key's hash code.
 */
package app.comment

import app.adapter.ItemListAdapter
import commentlist.CommentsAdapterItem

class CommentsAdapter : ItemListAdapter() {
  init {
    setHasStableIds(true)
  }

  override fun getItemId(position: Int): Long {
    val item = getItem(position) as CommentsAdapterItem
    return item.getKey().hashCode().toLong()
  }
}
