package app.cat;

import app.arena.ScriptArenaActor;
import app.village.CatWalkBase;

public final class CatWalkSniff extends CatWalkBase {
    public CatWalkSniff() {
        // Speed factor just under 1, the fastest of the walk variants shown here.
        setSpeed(0.99f);
    }

    @Override
    protected void onLoad() {
        // Plays the sniff track once while loading; the ready step does nothing more.
        ScriptArenaActor.playTrack(this, "walk/tracks/sniff", false, false, 6, null);
    }

    @Override
    protected void onReady() {
    }
}
