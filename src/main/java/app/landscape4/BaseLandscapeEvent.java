/*
 * Abstract base for landscape events, passing a null type to Event.
 */
package app.landscape4;

import rs.core.event.Event;

public abstract class BaseLandscapeEvent extends Event {
    protected BaseLandscapeEvent() {
        super(null);
    }
}
