/*
 * Walk script that plays the tail track animation on entering, at a 0.9 speed scale.
 */
package app.cat;

import app.arena.ScriptArenaActor;
import app.village.CatWalkBase;

public final class CatWalkTail extends CatWalkBase {
    public CatWalkTail() {
        getScriptCommands().setSpeedScale(0.9f);
    }

    @Override
    protected void onEnter() {
        this.playAnimation("walk/tracks/tail");
    }

    @Override
    protected void doStart() {
    }
}
