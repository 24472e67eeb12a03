/*
 * Abstract factory that makes a SignInClient for a given Activity.
 */
package app.provider;

import android.app.Activity;

import auth.signin.SignInClient;

public abstract class ActivityAdFactory {

    public abstract SignInClient createAd(Activity activity);
}
