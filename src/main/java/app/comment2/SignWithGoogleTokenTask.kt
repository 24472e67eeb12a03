/*
 * Signs a commenter in with an access token through a chain of three requests. doInit fetches a
 * commenter token, and its handler stores commenterToken. It then sends a callback, built by
 * CallbackRequestFactory, from that token and the access token. When the callback succeeds, the
 * token is posted to fetch the profile that fills commenter. Each step starts only from the
 * previous step's success handler, so commenterToken is set before the later requests use it.
 * Malformed responses end the task through errorFinish, a failed request just stops the chain, and
 * this task's own finish is logged.
 */
package app.comment2

import app.api.ApiEndpoints
import app.commenter.Commenter
import app.commenter.CommenterResponse
import app.commenter.CommenterTokenInfo
import app.commenter.TokenResponse2
import app.http.transfer.CallbackRequestFactory
import app.http.transfer.GoogleCallbackTask
import app.init.AppInitializer
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.p
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonPostTask
import rs.core.task.LoadTask
import rs.core.task.TaskResult

class SignWithGoogleTokenTask(private val accessToken: String) : LoadTask() {

  /**
   * Both are lateinit and throw UninitializedPropertyAccessException if read before their step has
   * succeeded.
   */
  lateinit var commenterToken: String
  lateinit var commenter: Commenter

  /**
   * Final step, reached only from the callback handler once commenterToken is set. It posts that
   * token with the default headers.
   */
  private fun downloadCommenterInfo() {
    p("SignWithGoogleTokenTask", "downloadCommenterInfo: ...")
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

  private fun onCommenterInfoDownloaded(task: SignWithGoogleTokenTask, request: JsonPostTask, it: TaskResult) {
    task.handleCommenterInfoResult(request)
  }

  /**
   * First request of the chain. Its success handler is the only place that stores commenterToken.
   */
  private fun downloadCommenterToken() {
    p("SignWithGoogleTokenTask", "downloadCommenterToken: ...")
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

  private fun onCommenterTokenDownloaded(task: SignWithGoogleTokenTask, request: JsonDownloadTask, it: TaskResult) {
    task.handleCommenterTokenResult(request)
  }

  /**
   * Needs a JSON object whose parsed response both reports success and contains a commenter.
   * Anything else ends the task with an error.
   */
  private fun handleCommenterInfoResult(r: JsonPostTask) {
    val success = r.isSuccess()
    p("SignWithGoogleTokenTask", "handleDownloadCommenterInfoResult: $success")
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
   * A missing token ends the task. Otherwise the stored token and the constructor's access token
   * are passed on to build the callback request.
   */
  private fun handleCommenterTokenResult(r: JsonDownloadTask) {
    val success = r.isSuccess()
    p("SignWithGoogleTokenTask", "handleDownloadCommenterTokenResult: $success")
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
    sendGoogleCallback(commenterToken, accessToken)
  }

  /**
   * Only the callback's success flag is checked; its body is never read before the profile step
   * starts. A failed callback returns without calling errorFinish.
   */
  private fun handleSendGoogleCallbackResult(r: GoogleCallbackTask) {
    val success = r.isSuccess()
    p("SignWithGoogleTokenTask", "handleSendGoogleCallbackResult: $success")
    if (!success) {
      return
    }
    downloadCommenterInfo()
  }

  /**
   * These parameters shadow the properties of the same names. The only caller passes those same
   * properties, so the values are identical.
   */
  private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
    p("SignWithGoogleTokenTask", "sendGoogleCallback: ...")
    val request = CallbackRequestFactory.create(ApiEndpoints.googleCallbackBody(commenterToken, accessToken))
    request.start()
    request.onFinishSignal.add { onGoogleCallbackSent(this, request, it) }
    add(request, false, "successive")
  }

  private fun onGoogleCallbackSent(task: SignWithGoogleTokenTask, request: GoogleCallbackTask, it: TaskResult) {
    task.handleSendGoogleCallbackResult(request)
  }

  /**
   * AppInitializer runs before any request is built. After the token request is started, a
   * listener is registered to log this task's finish.
   */
  override fun doInit() {
    super.doInit()
    AppInitializer.ensureInitialized()
    downloadCommenterToken()
    onFinishSignal.add {
      onSignInFinished(
        this,
        it
      )
    }
  }

  /**
   * Logs only the final success flag; it changes neither the stored token nor the profile.
   */
  private fun onSignInFinished(task: SignWithGoogleTokenTask, it: TaskResult) {
    p("SignWithGoogleTokenTask", "onFinish: ${task.isSuccess()}")
  }
}
