/*
 * Sets up a demo scene: once ready, the cat is placed 120 units left of location 8 and faces
 * direction 2. It then starts the tree bird-catching animation part way through rather than from
 * its first frame.
 */
package app.cat;

import app.animation.AnimationData;
import app.geometry.Vec2;
import rs.lib.mp.spine.SpineTrackEntry;

public final class CatBirdHuntDemo extends CatBaseActivity {
    public CatBirdHuntDemo() {
        super("CatDemoBirdHunt");
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onReady() {
        prepareCat();
        Vec2 c = getLocations().getLocation(8).getPosition();
        getActor().setWorldX(c.getComponents()[0] - 120.0f);
        getActor().setWorldZ(c.getComponents()[1]);
        getActor().setDirection(2);
        setFacing(2);
        getActor().setVisible(true);
        SpineTrackEntry e = getSpine().setAnimation(0,
                new AnimationData("scene/tree/up_catch_bird",
                        false,
                        false,
                        false,
                        0.0f,
                        0.0f,
                        0.0f,
                        false,
                        248,
                        null));
        // A null track entry stops the scene with an exception instead of leaving the cat visible
        // without its animation.
        if (e == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // 120 / 30 = 4.0, so playback begins 4.0 into the animation's track instead of at zero.
        float t = 120.0f / 30.0f;
        e.setTrackTime(t);
    }
}
