package api

import app.api.ApiEndpoints
import app.api.ApiService
import app.commenter.BaseResponse
import app.commenter.CommenterCredentials
import app.commenter.CommenterTokenRequest
import app.commenter.MelraRelResponse

/**
 * The signed-in commenter's blocked commenters at the comments server (the "Blocked accounts"
 * list, MelraRelViewModel). The calls wait for their answer (the view model runs them on the IO
 * dispatcher); a failed request gives null.
 */
class CommenterApi {
    /** The commenters that the token's commenter blocked. */
    fun fetchBanned(commenterToken: String): BaseResponse? {
        val request = CommenterTokenRequest().apply { this.commenterToken = commenterToken }
        return ApiService.post(ApiEndpoints.blockedCommentersUrl(), request.toJson())?.let { MelraRelResponse.parse(it) }
    }

    /** The list's "Unblock": the commenter of [commenterHex] leaves the token's commenter's blocked list. */
    fun block(commenterToken: String, commenterHex: String): BaseResponse? {
        val request = CommenterCredentials().apply {
            this.commenterToken = commenterToken
            this.commenterHex = commenterHex
        }
        return ApiService.post(ApiEndpoints.unblockUrl(), request.toJson())?.let { BaseResponse.parse(it) }
    }
}
