/*
 * Signs a commenter in with an ID token through three chained requests. doInit fetches a commenter
 * token, and its handler stores commenterToken and sends a callback carrying both tokens. When the
 * callback handler succeeds, it posts the token to fetch the commenter profile, which is stored in
 * commenter. Each step is started only from the previous step's success handler, so commenterToken
 * is set before the later requests read it. A malformed or unsuccessful response ends the task
 * through errorFinish, while a failed request only makes its handler return.
 */
package app.comment2

import app.api.ApiEndpoints
import app.commenter.BaseResponse
import app.commenter.Commenter
import app.commenter.CommenterResponse
import app.commenter.CommenterTokenInfo
import app.commenter.TokenResponse2
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.p
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonPostTask
import rs.core.task.LoadTask
import rs.core.task.TaskResult

/**
 * Login commenter with Huawei
 */
class SignInWithHuaweiTokenTask(private val huaweiIdToken: String) : LoadTask() {

  /**
   * Both are lateinit. Reading commenterToken before the token step succeeds, or commenter before
   * the profile step succeeds, throws UninitializedPropertyAccessException.
   */
  lateinit var commenterToken: String
  lateinit var commenter: Commenter

  /**
   * Last step, called only from the callback handler after commenterToken has been stored. It
   * posts that token to the commenter info endpoint.
   */
  private fun downloadCommenterInfo() {
    p("SignInWithHuaweiToken", "downloadCommenterInfo: ...")
    val body = CommenterTokenInfo(commenterToken).toJson()
    val request = JsonPostTask(ApiEndpoints.commenterInfoUrl(), body)
    request.onFinishSignal.add {
      onCommenterInfoDownloaded(
        this,
        request,
        it
      )
    }
    request.headers = ApiEndpoints.defaultHeaders()
    add(request)
  }

  private fun onCommenterInfoDownloaded(task: SignInWithHuaweiTokenTask, request: JsonPostTask, it: TaskResult) {
    task.handleCommenterInfoResult(request)
  }

  /**
   * First step, started from doInit. It carries only the default headers and no token of its own.
   */
  private fun downloadCommenterToken() {
    p("SignInWithHuaweiToken", "downloadCommenterToken: ...")
    val request = JsonDownloadTask(ApiEndpoints.commenterTokenUrl())
    request.headers = ApiEndpoints.defaultHeaders()
    request.onFinishSignal.add {
      onCommenterTokenDownloaded(
        this,
        request,
        it
      )
    }
    request.start()
    add(request, false, "successive")
  }

  private fun onCommenterTokenDownloaded(task: SignInWithHuaweiTokenTask, request: JsonDownloadTask, it: TaskResult) {
    task.handleCommenterTokenResult(request)
  }

  /**
   * A response that parses but reports failure, or that has no commenter, ends the task with
   * "Profile missing in response". Only a response passing both checks fills commenter.
   */
  private fun handleCommenterInfoResult(r: JsonPostTask) {
    val success = r.isSuccess()
    p("SignInWithHuaweiToken", "handleDownloadCommenterInfoResult: $success")
    if (!success) {
      return
    }
    val jsonResponse = r.json
    if (jsonResponse == null || jsonResponse !is JsonObject) {
      errorFinish(RsError("error", "Error getting profile"))
      return
    }
    val commenterResponse = CommenterResponse.parse(jsonResponse)
    if (!commenterResponse.isSuccess || commenterResponse.commenter == null) {
      errorFinish(RsError("error", "Profile missing in response"))
      return
    }
    commenter = commenterResponse.commenter ?: error("Required value was null.")
  }

  /**
   * A null token field ends the task. Otherwise the token is kept for the callback and profile
   * requests, and the callback is sent right away.
   */
  private fun handleCommenterTokenResult(r: JsonDownloadTask) {
    val success = r.isSuccess()
    p("SignInWithHuaweiToken", "handleDownloadCommenterTokenResult: $success")
    if (!success) {
      return
    }
    val jsonResponse = r.json
    if (jsonResponse == null || jsonResponse !is JsonObject) {
      errorFinish(RsError("error", "Error getting token"))
      return
    }
    val tokenResponse = TokenResponse2.parse(jsonResponse)
    if (tokenResponse.commenterToken == null) {
      errorFinish(RsError("error", "No token in response"))
      return
    }
    commenterToken = tokenResponse.commenterToken ?: error("Required value was null.")
    sendHuaweiCallback()
  }

  /**
   * Unlike the other handlers, this one reads jsonObject and checks the BaseResponse flag. A
   * failure response ends the task with the server's message, or with "Error response" when the
   * message is null.
   */
  private fun handleSendHuaweiCallbackResult(r: JsonDownloadTask) {
    val success = r.isSuccess()
    p("SignInWithHuaweiToken", "handleSendHuaweiCallbackResult: $success")
    if (!success) {
      return
    }
    val jsonResponse = r.jsonObject
    if (jsonResponse == null) {
      errorFinish(RsError("error", "Not json response"))
      return
    }
    val response = BaseResponse.parse(jsonResponse)
    if (!response.isSuccess) {
      errorFinish(RsError("error", response.message ?: "Error response"))
      return
    }
    // Success!
    downloadCommenterInfo()  // Continue to retrieve information about the user

  }

  /**
   * Built from commenterToken and the ID token. Unlike the token and profile requests, it has no
   * default headers set on it.
   */
  private fun sendHuaweiCallback() {
    p("SignInWithHuaweiToken", "sendHuaweiCallback: ...")
    val request = JsonDownloadTask(ApiEndpoints.huaweiCallbackBody(commenterToken, huaweiIdToken))
    request.start()
    request.onFinishSignal.add { onHuaweiCallbackSent(this, request, it) }
    add(request, false, "successive")
  }

  private fun onHuaweiCallbackSent(task: SignInWithHuaweiTokenTask, request: JsonDownloadTask, it: TaskResult) {
    task.handleSendHuaweiCallbackResult(request)
  }

  /**
   * Only the first request is started here; every later step is triggered from a result handler.
   */
  override fun doInit() {
    super.doInit()
    downloadCommenterToken()
  }

}
