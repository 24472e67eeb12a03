/*
 * Arena target created with its ignore-Z flag set.
 */
package app.village;

import app.arena.ArenaTarget;

public final class StaticActor extends ArenaTarget {

    public StaticActor() {
        super();
        setIgnoreZ(true);
    }
}
