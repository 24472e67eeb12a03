/*
 * Walk script that plays the sniff track animation on entering, at a 0.99 speed scale.
 */
package app.cat;

import app.arena.ScriptArenaActor;
import app.village.CatWalkBase;

public final class CatWalkSniff extends CatWalkBase {
    public CatWalkSniff() {
        getScriptCommands().setSpeedScale(0.99f);
    }

    @Override
    protected void onEnter() {
        this.playAnimation("walk/tracks/sniff");
    }

    @Override
    protected void doStart() {
    }
}
