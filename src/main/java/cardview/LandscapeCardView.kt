package cardview

import android.content.Context
import android.widget.ImageView
import androidx.leanback.widget.ImageCardView
import app.tv.organizer.LandscapeCardItem

/**
 * A landscape's card in the TV organizer rows: leanback's image card, whose image the presenter
 * has the thumbnail loaded into, with the landscape's title when the item shows one.
 */
class LandscapeCardView(context: Context) : ImageCardView(context) {

    val image: ImageView
        get() = mainImageView

    fun bind(item: LandscapeCardItem) {
        val landscape = item.landscapeItem
        titleText = if (landscape.showTitle) landscape.title else null
        // A recycled card must not keep the thumbnail of the landscape it showed before.
        image.setImageDrawable(null)
    }
}
