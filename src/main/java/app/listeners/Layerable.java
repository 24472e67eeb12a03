package app.listeners;

import events.StateListener;

/**
 * Marker type: adds no members to StateListener.
 */
public interface Layerable extends StateListener {
}
