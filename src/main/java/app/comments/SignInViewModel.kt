/*
 * Mediates a sign-in flow between a host screen and a SignInClient through nullable callbacks the
 * host sets. onSignIn gets an intent from the client and hands it to onLaunchIntent with request
 * code 111. The host must pass the result back to onActivityResult. That method delivers an
 * account id straight to onTokenReceived or else fetches a token for the account name off the main
 * thread. signInClient must be set before onSignIn or onActivityResult, which both use
 * checkNotNull.
 */
package app.comments

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.logging.CommentsLogger
import auth.signin.SignInClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel : ViewModel() {
    var onLaunchIntent: ((Intent, Int)-> Unit)? = null
    var onDone: (()->Unit)? = null
    var onLoadingChanged: ((Boolean)->Unit)? = null
    var onTokenReceived: ((String?)->Unit)? = null
    var onError: ((String, Int) -> Unit)? = null
    var signInClient: SignInClient? = null

    private var accessJob: Job? = null

    private fun requestAccessToken(accountName: String) {
        CommentsLogger.logInfo("SignInViewModel", "requestAccessToken:")
        // The new scope is not tied to the view model, so only cancelRequest or onCleared stops
        // it; Dispatchers.Main keeps every callback on the main thread while the fetch itself runs
        // on IO.
        accessJob = CoroutineScope(SignInErrorHandler() + Dispatchers.Main).launch {
            onLoadingChanged?.invoke(true)
            // Checked inside the coroutine, so a missing client becomes an exception routed to
            // SignInErrorHandler.
            val client = checkNotNull(signInClient)
            val token = withContext(Dispatchers.IO) {
                client.getTokenFor(accountName)
            }
            onLoadingChanged?.invoke(false)
            onTokenReceived?.invoke(token)
        }
    }

    /**
     * Returns true whenever the request code is 111, even for missing data or a failed sign-in,
     * and false otherwise.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        CommentsLogger.logInfo("SignInViewModel", "onActivityResult: resultCode=$resultCode")

        if (requestCode == 111) {
            // With no data the result is consumed silently: no callback fires.
            if (data == null) {
                return true
            } else {
                val result = checkNotNull(signInClient).getSignInResultFromIntent(data)
                val idToken = result?.accountId
                CommentsLogger.logInfo("SignInViewModel", "onActivityResult: received idToken ${idToken != null}")
                if (idToken != null) {
                    onTokenReceived?.invoke(idToken)
                } else {
                    // Without an account id, an account name starts a token request; with neither,
                    // onError receives code 1.
                    result?.accountName?.let { requestAccessToken(it) }
                            ?: onError?.invoke("Sign In Error!", 1)
                }
            }
            return true
        } else {
            return false
        }
    }

    fun onSignIn() {
        CommentsLogger.logInfo("SignInViewModel", "onSignIn:")
        val intent = checkNotNull(signInClient).getSignInIntent()
        onLaunchIntent?.invoke(intent, 111)
    }

    fun onSignOut() {
        CommentsLogger.logInfo("SignInViewModel", "onSignOut:")
        onLoadingChanged?.invoke(true)
        // Loading ends and onDone fires only when the client's completion block runs.
        signInClient?.signIn {
            notifySignOutDone()
        }
    }

    fun cancelRequest() {
        accessJob?.cancel()
        accessJob = null
    }

    private fun notifySignOutDone() {
        onLoadingChanged?.invoke(false)
        onDone?.invoke()
    }

    /**
     * The job is cancelled before the callbacks are cleared.
     */
    override fun onCleared() {
        cancelRequest()
        onLaunchIntent = null
        onLoadingChanged = null
        onTokenReceived = null
        onDone = null
        onError = null
        signInClient = null
    }

    /**
     * Any exception in the token coroutine ends loading and reports a null token, which the host
     * sees as failure; cancellation does not reach this handler.
     */
    private inner class SignInErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            onLoadingChanged?.invoke(false)
            onTokenReceived?.invoke(null)
        }
    }

    companion object {
    }
}
