/*
 * Base for an interstitial ad owner: subclasses show the ad in a given Activity, and the parent is
 * built with null.
 */
package app.ads;

import android.app.Activity;

import yo.lib.mp.model.ad.InterstitialOwner;

public abstract class InterstitialAdOwner extends InterstitialOwner {
    public abstract void showInterstitial(Activity act);

    protected InterstitialAdOwner() {
        super(null);
    }
}
