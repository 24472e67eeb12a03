/*
 * Contract for a sign-in client: start sign-in with a callback, build the sign-in intent and read
 * a result from it, and look up tokens by key.
 */
package auth.signin;

import android.content.Intent;

import callback.Callback2;

public interface SignInClient {
    void signIn(Callback2 callback);

    String getTokenFor(String key);

    Intent getSignInIntent();

    SignInResult getSignInResultFromIntent(Intent intent);
}
