/*
 * Each field is an Int id from the app's generated R class, so the card's code finds its views by
 * these names instead of R.id directly; most carry a card_ prefix.
 */
package cardres

import yo.app.R

/** The landscape card's view ids. */
object CardIds {
    val toolbar = R.id.card_toolbar
    val cover = R.id.card_cover
    val coverImage = R.id.card_cover_image
    val coverContainer = R.id.card_cover_container
    /**
     * title and progress (at the end) point at the unprefixed R.id.title and R.id.progress ids,
     * unlike the fields around them.
     */
    val title = R.id.title
    val statusContainer = R.id.card_status_container
    val status = R.id.card_status
    val infoView = R.id.card_info
    val switchesContainer = R.id.card_switches
    val bindingProperty = R.id.card_binding_property
    val primaryButton = R.id.card_primary_button
    val secondaryButton = R.id.card_secondary_button
    val watchAdDivider = R.id.card_watch_ad_divider
    val watchAdSection = R.id.card_watch_ad_section
    val watchAdText = R.id.card_watch_ad_text
    val watchAdButton = R.id.card_watch_ad_button
    val serverInfoContainer = R.id.card_server_info_container
    val loginButton = R.id.card_login_button
    val logoutButton = R.id.card_logout_button
    val commentsAnchor = R.id.card_comments_anchor
    val replyContainer = R.id.card_reply_container
    val progress = R.id.progress
}
