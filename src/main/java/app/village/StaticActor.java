package app.village;

import app.arena.ActorSlot;

public final class StaticActor extends ActorSlot {

    public StaticActor() {
        super();
        // This actor ignores Z from construction on.
        setIgnoreZ(true);
    }
}
