/*
 * Opens a landscape card in the landscape organizer of the main window, optionally scrolled to a
 * reply comment. openUrl splits a link into a landscape URL and a comment. openLandscapeCard
 * stores both in the controller's fields. openCard then reads those fields to build a
 * LandscapeViewItem and an extras map, and logs an Analytics "action" event before handing off to
 * openLandscapeOrganizer.
 */
package app.navigation

import android.net.Uri
import app.landscape.CommentItem
import app.settings.LandscapeViewItem
import app.category.NativeLandscapeRepository
import app.store.CoreModel
import rs.core.log
import analytics.Analytics
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    private var comment: String? = "parent 1"
    private var landscapeId = "http://landscape.${CoreModel.getCurrentHost()}/l/634"
    var landscapeOrganizer: LandscapeOrganizerController = landscapeOrganizerController

    fun openUrl(url: String) {
        val link = LandscapeUrlParser.parse(url)
        openLandscapeCard(link.url, link.comment)
    }

    fun openLandscapeCard(landscapeId: String, comment: String? = null) {
        rs.core.log("LandscapeCardController", "openLandscapeCard: " + landscapeId + ", comment=" + comment)
        this.landscapeId = landscapeId
        this.comment = comment
        openCard()
    }

    private fun openCard() {
        val item = createCardItem(landscapeId)
        val params = HashMap<String, Any>()
        // The comment and the card item are serialized with toJsonString into the
        // reply_to_comment_params extra, next to the landscape to scroll to and the flag to center
        // it.
        val commentItem = CommentItem(comment, item)
        params.put("extra_scroll_to_landscape", landscapeId)
        params.put("extra_scroll_to_middle", true)
        params.put("reply_to_comment_params", commentItem.toJsonString())
        val p = HashMap<String, String>()
        p.put("name", "view_landscape_card_open_landscape")
        Analytics.logEvent("action", p)
        landscapeOrganizer.mainFragment.win.openLandscapeOrganizer(landscapeId, params)
    }


    companion object {
        fun createCardItem(landscapeId: String): LandscapeViewItem {
            val item = LandscapeViewItem("some other category", landscapeId)
            item.showComments = true
            item.shortId = Uri.parse(landscapeId).lastPathSegment ?: landscapeId
            // Remote landscapes get a server photo thumbnail keyed by the short id, native ones a
            // repository thumbnail keyed by the full id, and any other id gets none.
            item.thumbnailUrl = when {
                LandscapeInfo.isRemote(landscapeId) -> LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
                LandscapeInfo.isNative(landscapeId) -> NativeLandscapeRepository.getThumbnailUrl(landscapeId)
                else -> null
            }
            return item
        }
    }
}
