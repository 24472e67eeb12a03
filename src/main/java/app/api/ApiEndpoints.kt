package app.api

import app.store.CoreModel
import java.net.URLEncoder

/**
 * The comments server's addresses: the server is "comments" under the app's root domain, as the
 * app's other servers are (CoreModel.getCurrentHost(), the user's root domain when one is set).
 * Each call of the repository, the sign-in tasks and the blocked list has its path here.
 */
object ApiEndpoints {
    const val SERVER_NAME = "comments"

    fun serverUrl(): String = "http://$SERVER_NAME.${CoreModel.getCurrentHost()}"

    /** The page a landscape's comments hang on, "/l/<short id>" (as the landscape's own url). */
    fun landscapePath(shortLandscapeId: String): String = "/l/$shortLandscapeId"

    /** A page of root comments with their replies, or one comment with its replies (a parentHex). */
    fun commentsUrl(): String = serverUrl() + "/comments"

    /** The top-level comment that a comment belongs to. */
    fun rootParentUrl(): String = serverUrl() + "/comments/root-parent"

    fun newCommentUrl(): String = serverUrl() + "/comments/new"

    fun deleteCommentUrl(): String = serverUrl() + "/comments/delete"

    fun commenterTokenUrl(): String = serverUrl() + "/commenter/token"

    fun commenterInfoUrl(): String = serverUrl() + "/commenter/info"

    fun updateProfileUrl(): String = serverUrl() + "/commenter/profile"

    /** The commenters that the signed-in commenter blocked, and the block and unblock of one. */
    fun blockedCommentersUrl(): String = serverUrl() + "/commenters/blocked"

    fun blockUrl(): String = serverUrl() + "/commenters/block"

    fun unblockUrl(): String = serverUrl() + "/commenters/unblock"

    /** The moderator's shadow-banned commenters, and the unban of one. */
    fun bannedCommentersUrl(): String = serverUrl() + "/commenters/banned"

    fun unbanUrl(): String = serverUrl() + "/commenters/unban"

    /** Ties a Google sign-in (its access token) to a new commenter token. */
    fun googleCallbackBody(commenterToken: String, accessToken: String): String =
        serverUrl() + "/oauth/google?commenterToken=" + encode(commenterToken) + "&accessToken=" + encode(accessToken)

    /** Ties a Huawei sign-in (its id token) to a new commenter token. */
    fun huaweiCallbackBody(commenterToken: String, idToken: String): String =
        serverUrl() + "/oauth/huawei?commenterToken=" + encode(commenterToken) + "&idToken=" + encode(idToken)

    fun defaultHeaders(): Map<String, String> = mapOf("Accept" to "application/json")

    fun headers(): Map<String, String> = defaultHeaders()

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
