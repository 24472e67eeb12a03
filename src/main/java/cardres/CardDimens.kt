package cardres

import yo.app.R

/** The landscape card's sizes. */
object CardDimens {
    val commentItemHeight = R.dimen.card_comment_item_height
}
