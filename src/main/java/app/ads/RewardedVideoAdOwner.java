/*
 * Base for a rewarded video ad owner: subclasses show the video in a given Activity, and the
 * parent is built with null.
 */
package app.ads;

import android.app.Activity;

import yo.lib.mp.model.ad.RewardedVideoOwner;

public abstract class RewardedVideoAdOwner extends RewardedVideoOwner {
    public abstract void showRewardedVideo(Activity act);

    protected RewardedVideoAdOwner() {
        super(null);
    }
}
