/*
 * Event typed "landscape-change" whose two public LandscapeView2 fields hold the old and new
 * values.
 */
package app.landscape4;

import rs.core.event.Event;

public final class LandscapeChangeEvent extends Event {
    public LandscapeView2 oldSize;
    public LandscapeView2 newSize;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
