package app.cat;

import app.arena.ScriptArenaActor;
import app.village.CatWalkBase;

public final class CatWalkTail extends CatWalkBase {
    public CatWalkTail() {
        setSpeed(0.9f);
    }

    @Override
    protected void onLoad() {
        // Plays the tail track once while loading, at a slightly slower speed than the sniff walk.
        ScriptArenaActor.playTrack(this, "walk/tracks/tail", false, false, 6, null);
    }

    @Override
    protected void onReady() {
    }
}
