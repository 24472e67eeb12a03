/*
 * Demo scene that queues a yawning idle animation on load. When ready, it shows the cat 100 units
 * left of location 23 and 300 units further along z.
 */
package app.cat;

import app.arena.ScriptArenaActor;
import app.geometry.Vec2;
import app.physics2.PlayAnimationCommand;

public final class CatSnowMeowDemo extends CatBaseActivity {
    public CatSnowMeowDemo() {
        super("CatDemoSnowMeow");
    }

    @Override
    protected void onLoad() {
        ScriptArenaActor.runCommand(this, new PlayAnimationCommand("idle/yawns_in_profile", true), null, 2, null);
    }

    @Override
    protected void onReady() {
        prepareCat();
        Vec2 c = getLocations().getLocation(23).getPosition();
        getActor().setWorldX(c.getComponents()[0] - 100.0f);
        getActor().setWorldZ(c.getComponents()[1] + 300.0f);
        getActor().setDirection(1);
        // Facing is copied from the direction just set, so both agree on 1.
        setFacing(getActor().getDirection());
        getActor().setVisible(true);
    }
}
