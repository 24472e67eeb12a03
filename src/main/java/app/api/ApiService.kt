package app.api

import app.commenter.BaseResponse
import app.commenter.CommentActionRequest
import app.commenter.CommentHexRequest
import app.commenter.CommentStateResponse
import app.commenter.CommentTokenRequest
import app.commenter.CommenterResponse
import app.commenter.CommenterTokenInfo
import app.commenter.CommentsPage
import app.commenter.NewCommentRequest
import app.commenter.PageWithParentRequest
import app.commenter.RootParentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.core.severe

/**
 * The comments server's calls that the repository waits for (CommentsRepository): each posts its
 * request's JSON to its ApiEndpoints url and parses the answer. A failed connection, an error status
 * or an answer that is no JSON object gives null. The request runs on the IO dispatcher, so the
 * calling thread (the main thread, as the repository asserts) only waits for it.
 */
class ApiService {
    fun getRootParent(commentHex: String): RootParentResponse? {
        val request = CommentHexRequest().apply { this.commentHex = commentHex }
        return post(ApiEndpoints.rootParentUrl(), request.toJson())?.let { RootParentResponse.parse(it) }
    }

    /** The comments of [landscapeId] (a page path): the one of hex [rootCommentId] with its replies. */
    fun getCommentsPage(token: String, landscapeId: String, rootCommentId: String): CommentsPage? {
        val request = PageWithParentRequest().apply {
            commenterToken = token
            path = landscapeId
            parentHex = rootCommentId
        }
        return post(ApiEndpoints.commentsUrl(), request.toJson())?.let { CommentsPage.parse(it) }
    }

    fun getCommenterInfo(token: String): CommenterResponse? {
        return post(ApiEndpoints.commenterInfoUrl(), CommenterTokenInfo(token).toJson())?.let { CommenterResponse.parse(it) }
    }

    fun blockCommenter(token: String, commenterHex: String, commentHex: String): BaseResponse? {
        val request = CommentActionRequest().apply {
            commenterToken = token
            this.commenterHex = commenterHex
            this.commentHex = commentHex
        }
        return post(ApiEndpoints.blockUrl(), request.toJson())?.let { BaseResponse.parse(it) }
    }

    fun deleteComment(token: String, hex: String): BaseResponse? {
        val request = CommentTokenRequest().apply {
            commenterToken = token
            commentHex = hex
        }
        return post(ApiEndpoints.deleteCommentUrl(), request.toJson())?.let { BaseResponse.parse(it) }
    }

    fun postComment(token: String, landscapeId: String, text: String, parentHex: String): CommentStateResponse? {
        val request = NewCommentRequest().apply {
            commenterToken = token
            path = landscapeId
            markdown = text
            this.parentHex = parentHex
        }
        return post(ApiEndpoints.newCommentUrl(), request.toJson())?.let { CommentStateResponse.parse(it) }
    }

    companion object {
        private val client = OkHttpClient()

        /** Posts [body] to [url] and waits for the answer: its JSON object, or null. */
        fun post(url: String, body: JsonObject): JsonObject? = runBlocking(Dispatchers.IO) {
            val request = Request.Builder().url(url).post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            ApiEndpoints.defaultHeaders().forEach { (name, value) -> request.header(name, value) }
            try {
                client.newCall(request.build()).execute().use { response ->
                    val text = response.body?.string()
                    if (!response.isSuccessful || text == null) {
                        severe("comments server: $url -> ${response.code}")
                        return@runBlocking null
                    }
                    Json.parseToJsonElement(text) as? JsonObject
                }
            } catch (e: Exception) {
                severe("comments server: $url -> $e")
                null
            }
        }
    }
}
