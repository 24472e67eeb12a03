package app.host

import android.app.Activity
import android.content.Intent
import auth.signin.SignInClient
import auth.signin.SignInResult
import callback.Callback2

/**
 * Stand-in for the sign-in service of an activity (the comments' sign-in): no sign-in service is in
 * the build, so it has no account. A sign-in result carries no account (the caller reports its
 * sign-in error), no token is given, and signing out finishes at once.
 */
class ActivityHost(private val activity: Activity) : SignInClient {
    override fun signIn(callback: Callback2) {
        callback()
    }

    override fun getTokenFor(key: String): String? = null

    override fun getSignInIntent(): Intent = Intent()

    override fun getSignInResultFromIntent(intent: Intent): SignInResult = SignInResult()
}
