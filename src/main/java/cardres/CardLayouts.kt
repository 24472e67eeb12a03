/*
 * Layout resource ids for the card's fragment, cover and server section.
 */
package cardres

import yo.app.R

/** The landscape card's layouts. */
object CardLayouts {
    val fragment = R.layout.landscape_card_fragment
    val cover = R.layout.landscape_card_cover
    val serverInfo = R.layout.landscape_card_server_info
}
