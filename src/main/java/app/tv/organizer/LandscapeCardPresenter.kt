/*
 * Creates LandscapeCardView holders and binds LandscapeCardItem data to them. Thumbnail loading
 * and click handling are passed on to the injected ItemViewBinder.
 */
package app.tv.organizer

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import ui.callback.ItemViewBinder
import cardview.LandscapeCardView

class LandscapeCardPresenter(private val viewHolderModel: ItemViewBinder) : Presenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // A null item or holder makes checkNotNull throw, and an item that is not a
        // LandscapeCardItem fails the cast.
        val cardItem = checkNotNull(item) as LandscapeCardItem
        val cardView = checkNotNull(viewHolder).view as LandscapeCardView
        cardView.bind(cardItem)
        val thumbnailUrl = cardItem.landscapeItem.thumbnailUrl
        // Thumbnails load only when the category shows them and the URL is neither null nor empty.
        if (cardItem.categoryItem.showThumbnails && !thumbnailUrl.isNullOrEmpty()) {
            viewHolderModel.loadItemImage(cardItem.position, cardItem.landscapeItem, cardView.image)
        }
        // Each bind sets a new click listener, replacing the one left from a previous item.
        viewHolder.view.setOnClickListener { _ -> onCardClicked(cardItem, cardView) }
    }

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val cardView = LandscapeCardView(checkNotNull(parent?.context))
        return Presenter.ViewHolder(cardView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        /** no op */
    }

    private fun onCardClicked(cardItem: LandscapeCardItem, cardView: LandscapeCardView) {
        viewHolderModel.bindItem(cardItem.position, cardItem.landscapeItem)
    }

}
