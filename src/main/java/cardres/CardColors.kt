package cardres

import yo.app.R

/** The landscape card's colours. */
object CardColors {
    val toolbarBackground = R.color.card_toolbar_background
}
