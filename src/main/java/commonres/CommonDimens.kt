package commonres

import yo.app.R

/** Sizes the screens share. */
object CommonDimens {
    val cardPadding = R.dimen.card_padding
    val listBottomOffset = R.dimen.list_bottom_offset
}
